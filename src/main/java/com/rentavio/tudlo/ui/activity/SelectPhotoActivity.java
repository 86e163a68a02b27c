package com.rentavio.tudlo.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a picture for a new event, then goes back to CreateEventActivity with the
 * picture's file path in the "imagePath" extra (or without it when nothing was picked).
 */
public class SelectPhotoActivity extends AppCompatActivity {

	private static final int REQUEST_PICK_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);

		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICK_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent createEvent = new Intent(this, CreateEventActivity.class);
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				createEvent.putExtra("imagePath", toFilePath(data.getData()));
			} catch (IOException e) {
				Log.e("SelectPhotoActivity", "Unable to read the picture", e);
				Toast.makeText(this, getString(R.string.select_photo_failed), Toast.LENGTH_LONG).show();
			}
		}
		startActivity(createEvent);
		finish();
	}

	/** A file's own path, or the path of a copy in the cache dir for other content. */
	private String toFilePath(Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = new File(getCacheDir(), "event_photo_" + System.currentTimeMillis() + ".jpg");
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		return file.getPath();
	}
}

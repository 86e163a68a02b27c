package com.rentavio.tudlo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;

/**
 * Feedback form from the about screen: the typed text goes to a mail or share app of the user's choice.
 */
public class FeedbackActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		TudloLibraryUtil.setPageTitle(this, getString(R.string.feedback), "activity");

		final EditText txtFeedback = findViewById(R.id.txtFeedback);
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = txtFeedback.getText().toString().trim();
				if (text.isEmpty()) {
					Toast.makeText(FeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
				send.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(send, getString(R.string.feedback)));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

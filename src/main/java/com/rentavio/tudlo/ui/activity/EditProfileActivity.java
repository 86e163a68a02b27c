/*
 * Hosts one profile editing form chosen by the viewType int extra: 1 shows basic info, 2 the email
 * update and 3 the password update, each with its own page title and placed into the update_info
 * container. Any other value, including the 0 that getInt returns for a missing key, leaves the
 * container empty and sets no title.
 */
package com.rentavio.tudlo.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.fragment.BasicInfoFragment;
import com.rentavio.tudlo.ui.fragment.UpdateEmailFragment;
import com.rentavio.tudlo.ui.fragment.UpdatePasswordFragment;
import com.rentavio.tudlo.util.TudloLibraryUtil;

public class EditProfileActivity extends AppCompatActivity {

	protected Fragment basicInfo;
	protected Fragment updateEmail;
	protected Fragment updatePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		setViewType();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow just closes the screen.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setViewType(){
		try{
			// getExtras() returns null when the intent carries no extras; the resulting exception
			// is caught below, so the screen stays empty instead of crashing.
			int viewType = this.getIntent().getExtras().getInt("viewType");
			if (viewType == 1) {
				TudloLibraryUtil.setPageTitle(this,
						getResources().getString(R.string.action_update_info), "activity");
				basicInfo = new BasicInfoFragment();

				// Execute a transaction, replacing any existing fragment
				// with this one inside the frame.
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				// replace removes any fragment already in the container, and the tag lets the
				// fragment be looked up later by name.
				ft.replace(R.id.update_info, basicInfo, "basic_info");
				ft.commit();
				Log.i("view---->", "Basic");
			} else if (viewType == 2) {
				TudloLibraryUtil.setPageTitle(this,
						getResources().getString(R.string.action_update_email), "activity");
				updateEmail = new UpdateEmailFragment();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.update_info, updateEmail, "update_email");
				ft.commit();
				Log.i("view---->", "EMail");
			} else if (viewType == 3) {
				TudloLibraryUtil.setPageTitle(this,
						getResources().getString(R.string.action_update_password), "activity");
				updatePassword = new UpdatePasswordFragment();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.update_info, updatePassword,
						"update_password");
				ft.commit();
				Log.i("view---->", "Password");
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
}

/*
 * Builds a static About screen: it shows the installed version name, a formatted description
 * followed by three numbered objectives, and three Open Sans buttons. The feedback button opens
 * FeedbackActivity, while the privacy and terms buttons hand a web address to whatever app handles
 * ACTION_VIEW. Each button first plays the fade animation on itself and then starts the next
 * screen, so the fade runs while the new screen comes up. The toolbar home item simply finishes
 * the activity.
 */
package com.rentavio.tudlo.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;

public class AboutActivity extends AppCompatActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TudloLibraryUtil.setPageTitle(this,
				getResources().getString(R.string.about), "activity");

		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.img_about_bg));

		// The regular Open Sans face is loaded once from assets and shared by all three buttons
		// below.
		Typeface openSans = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");
		
		PackageManager packageManager = getPackageManager();
		String appVerion;
		
		try {
			// Flags of 0 request only the basic package info, and versionName is the user-facing
			// version string declared for the app.
			appVerion = packageManager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			appVerion = null;
		}

		TextView txtVersion = findViewById(R.id.txtVersion);
		// The version is wrapped in HTML so that Html.fromHtml renders the number bold and blue
		// after the plain word Version.
		txtVersion.setText(Html.fromHtml("Version <font color=#2c81ba><b>"+appVerion+"</b></font>"));
		TextView txtAboutPindot = findViewById(R.id.txtAboutPindotTxt);
		// setText replaces any text from the layout, so it must come before the appends; each
		// objective then starts after a blank line made by the two br tags.
		txtAboutPindot.setText(Html.fromHtml(getString(R.string.about_text)));
		txtAboutPindot.append(Html.fromHtml("&nbsp;The objectives are as follows:"));
		txtAboutPindot.append(Html.fromHtml("<br/><br/>1. Provide handy electronic resources to the public that can be utilize in times of emergencies."));
		txtAboutPindot.append(Html.fromHtml("<br/><br/>2. Increase public awareness on the fundamentals of Disaster Risk Reduction and areas for information-sharing that can be incorporated in actions needed to future emergencies. "));
		txtAboutPindot.append(Html.fromHtml("<br/><br/>3. Use key learning points for preparedness activities such as knowledge for individuals and their respective family members before, during and after disasters. "));

		Button sendToBtn = findViewById(R.id.ivFeedback);
		sendToBtn.setTypeface(openSans);
		sendToBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				arg0.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade));
				Intent intent = new Intent(AboutActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});

		Button ivPrivacy = findViewById(R.id.ivPrivacy);
		ivPrivacy.setTypeface(openSans);
		ivPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				arg0.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade));
				String url = "http://www.app-vendor.example/privacy-policy?origin=in-app";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		Button ivTerms = findViewById(R.id.ivTerms);
		ivTerms.setTypeface(openSans);
		ivTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				arg0.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade));
				String url = "http://www.app-vendor.example/terms-and-conditions?origin=in-app";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// android.R.id.home is the toolbar's up arrow; finishing returns to whichever screen
		// launched this one, and all other items get the default handling.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}

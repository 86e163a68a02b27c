/*
 * Validates both fields, posts them to the sign-in endpoint through AccountRequest, and hands a
 * JSON answer to AccountRequest.startSession, which stores the session and leaves this screen. The
 * link swaps this screen for sign-up and finishes it, so the two never pile up on the back stack.
 */
package com.rentavio.tudlo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.AccountRequest;
import com.rentavio.tudlo.util.TudloLibraryUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Signs in with email and password; on success the session is stored and the user returns to the app.
 */
public class SigninActivity extends AppCompatActivity {

	private EditText email, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		TudloLibraryUtil.setPageTitle(this, getString(R.string.account_signin), "activity");
		email = findViewById(R.id.email);
		password = findViewById(R.id.password);

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// filled marks the first empty field and returns false, so nothing is sent until
				// both fields hold non-space text.
				if (AccountRequest.filled(email, password)) {
					signin();
				}
			}
		});
		findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SigninActivity.this, SignupActivity.class));
				finish();
			}
		});
	}

	private void signin() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The email is trimmed but the password goes exactly as typed, so leading or trailing
		// spaces stay part of it.
		params.put("email", email.getText().toString().trim());
		params.put("password", password.getText().toString());
		AccountRequest.post("signin.json", params, new AccountRequest.Listener() {
			@Override
			public void onAnswer(JSONObject answer) throws JSONException {
				AccountRequest.startSession(SigninActivity.this, answer);
			}

			@Override
			public void onError(int status) {
				// 401 gets the refused message; any other status, including 0 when no answer came
				// or the answer was not JSON, gets the general failure message.
				Toast.makeText(getApplicationContext(), status == 401 ? R.string.account_signin_refused
						: R.string.account_failed, Toast.LENGTH_LONG).show();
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

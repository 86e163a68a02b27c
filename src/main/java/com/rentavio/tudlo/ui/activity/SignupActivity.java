/*
 * Checks that all four fields are filled, posts them to the sign-up endpoint through
 * AccountRequest, and on a JSON answer starts the session via AccountRequest.startSession, which
 * leaves this screen. A 409 answer is shown on the email field itself; every other failure is a
 * toast. The link replaces this screen with sign-in and finishes it.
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
 * Creates an account (first and last name, email, password); on success the session is stored and
 * the user returns to the app.
 */
public class SignupActivity extends AppCompatActivity {

	private EditText firstName, lastName, email, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		TudloLibraryUtil.setPageTitle(this, getString(R.string.account_signup), "activity");
		firstName = findViewById(R.id.first_name);
		lastName = findViewById(R.id.last_name);
		email = findViewById(R.id.email);
		password = findViewById(R.id.password);

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// filled checks in this order and stops at the first empty field, marking it with
				// an error and focusing it.
				if (AccountRequest.filled(firstName, lastName, email, password)) {
					signup();
				}
			}
		});
		findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignupActivity.this, SigninActivity.class));
				finish();
			}
		});
	}

	private void signup() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("first_name", firstName.getText().toString().trim());
		params.put("last_name", lastName.getText().toString().trim());
		params.put("email", email.getText().toString().trim());
		// Only the password keeps surrounding spaces; the names and email are trimmed.
		params.put("password", password.getText().toString());
		AccountRequest.post("signup.json", params, new AccountRequest.Listener() {
			@Override
			public void onAnswer(JSONObject answer) throws JSONException {
				AccountRequest.startSession(SignupActivity.this, answer);
			}

			@Override
			public void onError(int status) {
				// 409 is shown as the email being taken: the error sits on the email field and
				// focus moves there. Status 0, from no answer or a non-JSON answer, falls through
				// to the toast.
				if (status == 409) {
					email.setError(getString(R.string.account_email_taken));
					email.requestFocus();
				} else {
					Toast.makeText(getApplicationContext(), R.string.account_failed, Toast.LENGTH_LONG).show();
				}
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

/*
 * Prefills the email field from the session and on submit posts the trimmed address to the
 * email-update endpoint through AccountRequest.update, which adds the access token, stores the
 * returned user and reports the outcome as a toast.
 */
package com.rentavio.tudlo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.AccountRequest;
import com.rentavio.tudlo.util.SessionManager;

import java.util.HashMap;

/**
 * Profile form for the email address, prefilled from the session.
 */
public class UpdateEmailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update_email, container, false);
		// Only the application context is kept by the listener and the request callbacks.
		final Context context = getActivity().getApplicationContext();
		final SessionManager session = new SessionManager(context);
		final EditText email = view.findViewById(R.id.email);
		email.setText(session.getUserDetails().get(SessionManager.KEY_EMAIL));

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AccountRequest.filled(email)) {
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", email.getText().toString().trim());
				// A 409 answer shows account_email_taken; every other failure, including no answer
				// at all (status 0), shows the general message.
				AccountRequest.update(context, "update_email.json", params, 409, R.string.account_email_taken);
			}
		});
		return view;
	}
}

/*
 * Fills the name form from the stored session, and on submit posts the trimmed names to the update
 * endpoint through AccountRequest.update, which adds the access token and writes the returned user
 * back into the session.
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
 * Profile form for the first and last name, prefilled from the session.
 */
public class BasicInfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_basic_info, container, false);
		// The click listener and the request callbacks keep only the application context, not the
		// activity.
		final Context context = getActivity().getApplicationContext();
		final SessionManager session = new SessionManager(context);
		final EditText firstName = view.findViewById(R.id.first_name);
		final EditText lastName = view.findViewById(R.id.last_name);
		HashMap<String, String> user = session.getUserDetails();
		firstName.setText(user.get(SessionManager.KEY_FIRST_NAME));
		lastName.setText(user.get(SessionManager.KEY_LAST_NAME));

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AccountRequest.filled(firstName, lastName)) {
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("first_name", firstName.getText().toString().trim());
				params.put("last_name", lastName.getText().toString().trim());
				// With 0 as the refused status, a failure with no answer (status 0) also maps to
				// account_failed, so every failure shows the general message.
				AccountRequest.update(context, "update.json", params, 0, R.string.account_failed);
			}
		});
		return view;
	}
}

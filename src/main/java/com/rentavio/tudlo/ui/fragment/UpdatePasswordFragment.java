/*
 * Checks that all three fields hold text and that the new password matches its repeat, then posts
 * the current and new passwords to the password-update endpoint through AccountRequest.update,
 * which adds the access token and stores the returned user. Nothing is prefilled.
 */
package com.rentavio.tudlo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.AccountRequest;

import java.util.HashMap;

/**
 * Profile form for the password: the current one, and the new one typed twice.
 */
public class UpdatePasswordFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update_password, container, false);
		final Context context = getActivity().getApplicationContext();
		final EditText current = view.findViewById(R.id.current_password);
		final EditText password = view.findViewById(R.id.new_password);
		final EditText repeat = view.findViewById(R.id.repeat_password);

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AccountRequest.filled(current, password, repeat)) {
					return;
				}
				// The comparison is exact and untrimmed, so "abc " and "abc" differ; filled only
				// checked that each field has non-space text.
				if (!password.getText().toString().equals(repeat.getText().toString())) {
					Toast.makeText(context, R.string.account_password_mismatch, Toast.LENGTH_LONG).show();
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("current_password", current.getText().toString());
				params.put("new_password", password.getText().toString());
				// Both passwords go as typed; a 401 answer shows account_wrong_password, any other
				// failure the general message.
				AccountRequest.update(context, "update_password.json", params, 401, R.string.account_wrong_password);
			}
		});
		return view;
	}
}

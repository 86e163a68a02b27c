package com.rentavio.tudlo.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.adapter.ContactsAdapter;
import com.rentavio.tudlo.util.TudloLibraryUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Emergency hotlines ("name:numbers") with a search box; a tap dials the entry's first number.
 */
public class HelpActivity extends AppCompatActivity {

	private ContactsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		TudloLibraryUtil.setPageTitle(this, getString(R.string.tool_help), "activity");

		adapter = new ContactsAdapter(this,
				new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.hotlines))));
		ListView list = findViewById(R.id.lvHotlines);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String numbers = ((String) adapter.getItem(position)).split(":")[1];
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.split(",")[0].trim()));
				startActivity(intent);
			}
		});

		EditText search = findViewById(R.id.etSearch);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

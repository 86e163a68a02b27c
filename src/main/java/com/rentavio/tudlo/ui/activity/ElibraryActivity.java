package com.rentavio.tudlo.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.adapter.ELibraryFragmentAdapter;
import com.rentavio.tudlo.util.TudloLibraryUtil;

/**
 * Pages of links (websites, ebooks, videos) under a title strip.
 */
public class ElibraryActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elibrary);

		TudloLibraryUtil.setPageTitle(this, getString(R.string.tool_elibrary), "activity");

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new ELibraryFragmentAdapter(getSupportFragmentManager()));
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

/*
 * Shows a grid of tool tiles from ToolsAdapter and opens the activity for the tapped tile. A tap
 * swaps the tile's icon to its selected image from Constants.toolsImageSelectedIds and picks the
 * target activity by grid position. It then posts a short delayed task that restores the normal
 * icon from Constants.toolsImageIds and starts that activity. The intent field carries the chosen
 * target from the click handler into the posted task.
 */
package com.rentavio.tudlo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.adapter.ToolsAdapter;
import com.rentavio.tudlo.util.Constants;
import com.rentavio.tudlo.util.TudloLibraryUtil;

public class ToolsActivity extends AppCompatActivity {

	/**
	 * Kept as a field so that the delayed Runnable reads the target chosen by the most recent tap.
	 */
	private Intent intent;
	private GridView gridview;
	private ToolsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);

		TudloLibraryUtil.setPageTitle(this, getString(R.string.tools), "activity");

		showGridMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks up R.id.gridview, so it must run after setContentView, as onCreate does.
	 */
	public void showGridMenu() {
		gridview = findViewById(R.id.gridview);
		adapter = new ToolsAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
									final int position, long id) {
				TextView tv = v.findViewById(R.id.tool_text);
				final ImageView icon = v.findViewById(R.id.tool_icon);
				// position indexes both Constants icon arrays, so each needs an entry at every
				// position the grid can report; for example, tapping the third tile reads index 2
				// of each.
				icon.setImageResource(Constants.toolsImageSelectedIds[position]);

				// Positions 0 to 7 map to a fixed order of tools; any other position only shows a
				// toast with the tile's text and assigns no new intent.
				switch (position) {
					case 0:
						intent = new Intent(ToolsActivity.this, SafetyTipsActivity.class);
						break;
					case 1:
						intent = new Intent(ToolsActivity.this, SirenActivity.class);
						break;
					case 2:
						intent = new Intent(ToolsActivity.this, ImsafeActivity.class);
						break;
					case 3:
						intent = new Intent(ToolsActivity.this, HelpActivity.class);
						break;
					case 4:
						intent = new Intent(ToolsActivity.this, FlashlightActivity.class);
						break;
					case 5:
						intent = new Intent(ToolsActivity.this, CompassActivity.class);
						break;
					case 6:
						intent = new Intent(ToolsActivity.this, StrobelightActivity.class);
						break;
					case 7:
						intent = new Intent(ToolsActivity.this, ElibraryActivity.class);
						break;
					default:
						Toast.makeText(getApplicationContext(), tv.getText() + " was disabled", Toast.LENGTH_SHORT).show();
						break;
				}

				// Restore the normal icon and open the selected tool
				final Handler handler = new Handler();
				// The restore and launch are deferred until after the click handling returns, so
				// the selected icon is set first and then swapped back when the task runs after
				// the 1 ms delay.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						icon.setImageResource(Constants.toolsImageIds[position]);
						startActivity(intent);
					}
				}, 1);

			}
		});
	}

}

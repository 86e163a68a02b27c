/*
 * Feeds the tools grid: each cell pairs the icon at a position in Constants.toolsImageIds with the
 * name at the same position in the tools_names string-array, so both must list the tools in the
 * same order.
 */
package com.rentavio.tudlo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.Constants;

/**
 * The tools grid's cells: each tool's icon over its name, in ToolsActivity's order.
 */
public class ToolsAdapter extends BaseAdapter {

	private Context context;
	private String[] names;

	public ToolsAdapter(Context context) {
		this.context = context;
		names = context.getResources().getStringArray(R.array.tools_names);
	}

	public int getCount() {
		// The count comes from the icon array, so names needs at least as many entries or getView
		// throws at the first missing index.
		return Constants.toolsImageIds.length;
	}

	public Object getItem(int position) {
		return names[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tudlo_tools_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.tool_icon)).setImageResource(Constants.toolsImageIds[position]);
		((TextView) convertView.findViewById(R.id.tool_text)).setText(names[position]);
		return convertView;
	}
}

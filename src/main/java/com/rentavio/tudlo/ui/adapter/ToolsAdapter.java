package com.rentavio.tudlo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Placeholder: its owner replaces it. */
public class ToolsAdapter extends BaseAdapter {
	public ToolsAdapter(Context context) {}
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}

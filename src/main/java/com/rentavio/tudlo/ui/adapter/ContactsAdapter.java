/*
 * Backs an alphabetical contact list whose entries are "name:numbers" strings, showing a letter
 * header above the first row of each initial. ItemFilter scans originalData on a worker thread,
 * and publishResults swaps filteredData to the matches. getCount, getItem, getView and
 * getPositionForSection all read filteredData. Until the first filter runs, both fields point at
 * the caller's list. A row's header is decided by comparing it with the row before it in
 * filteredData, so each letter gets a single header only when the list is sorted.
 */
package com.rentavio.tudlo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rentavio.tudlo.R;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer, Filterable {
	
	private Context context;
	
	private ArrayList<String> originalData = null;
    private ArrayList<String> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    /**
     * Both fields share the given list. Filtering never modifies that list; it only replaces
     * filteredData.
     */
    public ContactsAdapter(Context context, ArrayList<String> listContacts) {
        filteredData = listContacts;
        originalData = listContacts;
        
        this.context = context;
    }

    public int getCount() {
        return filteredData.size();
    }
    
    /**
     * Stays the same while filtering changes getCount.
     */
    public int getOriginalCount() {
        return originalData.size();
    }

    public Object getItem(int position) {
        return filteredData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    private class ViewHolder {
    	LinearLayout header;
		TextView txtName;
		TextView txtNumbers;
    }

    /**
     * Reuses recycled rows through ViewHolder. The header is set or hidden in every branch because
     * a recycled row may still carry another letter's header.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tudlo_contact_listview, null);
            
            holder = new ViewHolder();
            holder.header = convertView.findViewById(R.id.section);
            holder.txtName = convertView.findViewById(R.id.txtName);
            holder.txtNumbers = convertView.findViewById(R.id.txtNumbers);
            convertView.setTag(holder);
		}else
			holder=(ViewHolder)convertView.getTag();
		
		// Entries are "name:numbers"; the limit keeps an empty numbers part
		String[] c = filteredData.get(position).split(":", -1);
        // Upper-cased with the English locale, so "ana" and "Ana" share the "A" header. For
        // example, "Ana:0917 123" splits into "Ana" and "0917 123".
        char firstChar = c[0].toUpperCase(Locale.ENGLISH).charAt(0);
       
        if(position == 0){
        	setSection(holder.header, c[0]);
        }else{
        	// Reads the previous entry's first character, which is its name's initial because the
        	// name comes before the colon.
        	char prevFirstChar = filteredData.get(position - 1).toUpperCase(Locale.ENGLISH).charAt(0);
        	if(firstChar != prevFirstChar){
        		if(holder.header.getVisibility() == View.GONE){
        			holder.header.setVisibility(View.VISIBLE);
        		}
        		setSection(holder.header, c[0]);
        	}else{
        		// Same initial as the row above, so the header is hidden.
        		holder.header.setVisibility(View.GONE);
        	}
        }
		
		holder.txtName.setText(c[0]);
		holder.txtNumbers.setText(c[1]);
            
        return convertView;
    }
    
    /**
     * Rebuilds the header's content each time, since a recycled header may hold another letter.
     */
    private void setSection(LinearLayout header, String label) {
        header.removeAllViews();

        String firstChar = label.substring(0, 1).toUpperCase(Locale.ENGLISH);

        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(firstChar.substring(0, 1).toUpperCase(Locale.ENGLISH));
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text);
        
        if(header.getVisibility() == View.GONE){
			header.setVisibility(View.VISIBLE);
		}
    }

	public int getPositionForSection(int section) {
        // Section '#' jumps to the top of the list.
        if (section == '#') {
            return 0;
        }
        // Returns the first row whose initial equals the section character, e.g. 'B' gives the
        // index of the first B name in the current filtered list, or -1 if there is none.
        for (int i = 0; i < filteredData.size(); i++) {
            if (filteredData.get(i).toUpperCase(Locale.ENGLISH).charAt(0) == section)
                return i;
        }
        return -1;
    }

	public int getSectionForPosition(int position) {
        return 0;
    }

	public Object[] getSections() {
        return null;
    }

	public Filter getFilter() {
		return mFilter;
	}  
	
	private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

        	// Both sides are lower-cased, so matching ignores case. It matches anywhere in the
        	// entry, including the numbers: "917" finds "Ana:0917 123".
        	constraint = constraint.toString().toLowerCase(Locale.ENGLISH);
        	
            FilterResults results = new FilterResults();
            // Each pass starts from originalData, so both narrowing and widening a query work.
            final ArrayList<String> list = originalData;

            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<String>(count);

            String filterableString;
            
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase(Locale.ENGLISH).contains(constraint)) {
                    nlist.add(filterableString);
                }
            }
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; the notify makes the list redraw from the new matches.
            filteredData = (ArrayList<String>)results.values;
            notifyDataSetChanged();
        }
    }
}

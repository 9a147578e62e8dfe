/*
 * Array adapter that shows a string list narrowed by a case-insensitive substring filter. The
 * constructor copies the terms into a full list and a shown list. performFiltering matches against
 * the full list, and publishResults swaps in the matches. The overridden notifyDataSetChanged then
 * copies the shown list's size into the count that getCount reports. That count starts at zero, so
 * no rows appear until a filter result is published or notifyDataSetChanged is called. When a
 * chosen result is turned back into text, the first matching value in the shared selections map
 * has its key passed to setTimestamp.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterableListAdapter extends ArrayAdapter implements Filterable {	
    /**
     * Every term in constructor order; after construction it is only read, and it is always the
     * source the filter matches against.
     */
    private ArrayList allItems;
    /**
     * Rows currently displayed; replaced as a whole by each published result whose values are
     * non-null.
     */
    private ArrayList shownItems;
    /**
     * Row count reported to the list; it changes only when notifyDataSetChanged runs, not when
     * shownItems is swapped.
     */
    private int visibleCount;    
    TimestampedMap selections;	
    
    public FilterableListAdapter(Context context, int resource, String[] terms, 
    		                     TimestampedMap selections) {
    	super(context, R.layout.simple_textview_big, terms);
    	visibleCount = 0;    
    	this.selections = selections;    	
        shownItems = new ArrayList(); 
        allItems = new ArrayList(); 
        for (int i = 0; i < terms.length; i++) {
            shownItems.add(terms[i]); 
            allItems.add(terms[i]);
        }
    }

    @Override
    public String getItem(int position) {
    	// Positions past the end of the shown list, including any position on an empty list, give
    	// an empty string instead of throwing.
    	if (shownItems.isEmpty() || position >= shownItems.size())
    		return "";
    	return (String)shownItems.get(position);
    }
    
    @Override
    public int getCount() {
        return visibleCount;
    }
    
    @Override
    public Filter getFilter() {    	    	
        return new Filter() {
        	@Override
        	public String convertResultToString(Object resultValue) {  
        		// Stops at the first value whose trimmed text equals the trimmed result, so " Room
        		// A" matches "Room A ".
        		Iterator entries = selections.keySet().iterator();  
        		while (entries.hasNext()) { 
        			Long timestamp = (Long) entries.next();    
        			String str = (String) selections.get(timestamp);
        			if (str.trim().equals(resultValue.toString().trim())) {
        				selections.setTimestamp(timestamp);
        				break;
        			}
        		}    	                   
        		return (String)resultValue;
        	}

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns results with null values and a zero count, which
                // publishResults treats as leaving the shown rows and count in place.
                if (constraint == null) 
                	return filterResults;
                
                // Iterates a copy, so allItems is only read while the matches are collected.
                ArrayList allItemsCopy = (ArrayList)allItems.clone();
                // Cloning and then clearing gives a fresh empty list, so shownItems itself is not
                // altered on the filtering thread.
                ArrayList values = (ArrayList)shownItems.clone();
                values.clear();
                String filterString = constraint.toString().toLowerCase();
                String regEx = (filterString != null && !filterString.isEmpty()) ? ".*" + filterString.toLowerCase() + ".*" : ".*";
                regEx = regEx.toLowerCase();

                for (int i = 0; i < allItemsCopy.size(); i++) {                
                    // Plain substring test ignoring case: "ab" keeps "Cab" and "ABC" but drops
                    // "Bar".
                    if (((String)allItemsCopy.get(i)).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        values.add((String)allItemsCopy.get(i));   
                    }                                       
                }
                
                filterResults.values = values;     
                filterResults.count = values.size();                
                    
                return filterResults;                
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {    

                // Any match triggers notifyDataSetChanged, which also updates visibleCount. No
                // match refreshes the count to drop to 0 and marks the data invalid.
                if (results != null && results.values != null)
                	shownItems = (ArrayList) results.values;
                if (results != null && results.count > 0) {
                	notifyDataSetChanged();
                }
                else {
                	if (results != null && results.values != null)
                		notifyDataSetChanged();
                	notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	String item = getItem(position);
        if (convertView == null) {
            // Inflates only when the list offers no recycled view to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_textview_big, parent, false);
        }
        
        TextView textView = (TextView)convertView.findViewById(R.id.text);
        if (textView != null) {
            textView.setText(item);
        }
        
        return convertView;
    }
    
    @Override
    public void notifyDataSetChanged() {
    	// The count is synced before observers are told, so the redraw asks for the new row total.
    	visibleCount = shownItems.size();
    	super.notifyDataSetChanged();
    }
}

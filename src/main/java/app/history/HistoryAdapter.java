/*
 * Adapts a list of HistoryItem to RecyclerView rows. Each row is a horizontal LinearLayout with a
 * checkbox at child 0 and a text at child 1. Binding restores the checkbox from the ids list, and
 * the checkbox listener edits that same list, which hasSelection and getSelectedIds read. Tapping
 * the text calls showDetail on the activity, so the activity must be an ActHistoryLog.
 */
package app.history;

import app.data.BackupDatabaseHelper;
import app.data.TimeFormat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * History log rows, built in code: a checkbox that marks the entry for deletion, and the entry's
 * date and text, which open its detail panel when tapped.
 */
public class HistoryAdapter extends RecyclerView.Adapter {
    private Activity activity;
    /**
     * Rows are read from this list by position. A null list gives zero rows.
     */
    private ArrayList<HistoryItem> items;

    /**
     * Ids of checked rows. They are kept while scrolling.
     */
    ArrayList<Long> ids = new ArrayList<Long>();

    public HistoryAdapter(Activity activity, BackupDatabaseHelper dbHelper, ArrayList<HistoryItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;

        public HistoryViewHolder(LinearLayout layout) {
            super(layout);
            root = layout;
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Child order matters because onBindViewHolder reads the checkbox at index 0 and the text
        // at index 1. The text gets zero width and weight 1, so it fills the space the checkbox
        // leaves.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(new CheckBox(parent.getContext()));
        row.addView(new TextView(parent.getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return new HistoryViewHolder(row);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HistoryItem item = items.get(position);
        final LinearLayout row = ((HistoryViewHolder) holder).root;

        // The listener is removed before setChecked so that restoring a recycled checkbox does not
        // change ids.
        CheckBox check = (CheckBox) row.getChildAt(0);
        check.setOnCheckedChangeListener(null);
        // contains compares the boxed id by value, so a row checked before scrolling shows checked
        // again.
        check.setChecked(ids.contains(item.id));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Long.valueOf makes this remove(Object), which removes the id by value.
                if (b)
                    ids.add(item.id);
                else
                    ids.remove(Long.valueOf(item.id));
            }
        });

        Calendar cal = Calendar.getInstance();
        // time is a Long, and setTimeInMillis unboxes it, so an item with a null time cannot be
        // bound.
        cal.setTimeInMillis(item.time);
        TextView text = (TextView) row.getChildAt(1);
        // Gives the date, two spaces, then the text; a null text shows only the date.
        text.setText(TimeFormat.formatDayMonthYear(activity, cal) + "  " + (item.text == null ? "" : item.text));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActHistoryLog) activity).showDetail(item.id);
            }
        });
    }

    public boolean hasSelection() {
        return !ids.isEmpty();
    }

    public ArrayList<Long> getSelectedIds() {
        // Returns the live list, not a copy, so a change the caller makes alters which rows show
        // as checked.
        return ids;
    }
}

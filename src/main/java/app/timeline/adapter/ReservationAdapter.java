/*
 * Binds a list of PageSummary items to timeline rows in a RecyclerView, each row showing a time
 * and either a reservation's title and contact or a history entry's address. On every bind the
 * page's stored values are loaded by id through PageDao, so the list items carry only id, time,
 * flagged and selected, and the text comes from the database. Clicking a row header flips that
 * item's selected flag, records the position in expandedPosition and rebinds all rows. bindView
 * then shows a details button and calls bindDetails for selected rows, and plays the shared fade
 * animations only on the clicked row. For reservation rows, bindDetails may also write the stored
 * contact entry ids back as formatted text.
 */
package app.timeline.adapter;

import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.PageDao;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.history.ActEditHistoryEntry;
import gmin.app.reservations.hr2.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

public class ReservationAdapter extends RecyclerView.Adapter {
    // ============================================
    // Fields
    // ============================================
    private boolean initialized = false;
    /**
     * Used both as the Context for resources and theme lookups and to start the edit screen with
     * startActivityForResult.
     */
    private Activity activity;
    /**
     * Passed through to PageDao and EventQuery for every load, update and format call.
     */
    private BackupDatabaseHelper dbHelper;
    /**
     * The caller's list itself is kept, not a copy. Every element is cast to PageSummary, so the
     * list must hold only PageSummary objects.
     */
    private ArrayList items;
    /**
     * Position of the last clicked header, or -1 before any click. While it stays -1, no row
     * animates. It is not cleared after use, so a later rebind of the same position runs its
     * animation again.
     */
    private int expandedPosition = -1;

    /**
     * The list may be null, and getItemCount then reports an empty list. Both animations are built
     * here once and are shared by every row.
     */
    public ReservationAdapter(ActTimeLineRsv activity, BackupDatabaseHelper dbHelper, ArrayList resultSet) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.items = resultSet;

        // Fades from fully transparent to opaque over 300 ms when a row's details expand.
        showAnimation  = new AlphaAnimation(0, 1); // fade in
        showAnimation.setDuration(300);

        // This listener does nothing on any event. Only the hide animation gets a listener with an
        // effect, in animateLayout.
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationEnd(Animation animation) { }
            @Override public void onAnimationRepeat(Animation arg0) { }
            @Override public void onAnimationStart(Animation animation) { }
        });

        // Fades from opaque to transparent over 120 ms when details collapse. The view is hidden
        // at the end by the listener that animateLayout sets.
        hideAnimation = new AlphaAnimation(1, 0); // fade out
        hideAnimation.setDuration(120);
    }

    /**
     * A null list counts as zero rows, so an adapter built without results shows nothing instead
     * of throwing.
     */
    @Override public int getItemCount() {
        if (items == null)
            return 0;
        else
            return items.size();
    }

    /**
     * Binding relies on every holder coming from onCreateViewHolder, because the cast to this
     * adapter's ViewHolder would fail for any other type.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindView((ViewHolder) holder, position);
    }

    /**
     * The row layout's root must be a LinearLayout, or the cast fails. It is inflated without
     * attaching, because RecyclerView adds the view to the parent itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater =
                LayoutInflater.from(parent.getContext());
        LinearLayout theView = (LinearLayout)inflater.inflate(
                R.layout.row_timelinerow, parent, false);
        ViewHolder holder = new ViewHolder(theView);
        return holder;
    }


    /**
     * Plays a fade on the expanded details block, in or out. Because the if tests show and
     * showAnimation together, a true show with a null showAnimation would fall through to the hide
     * branch.
     */
    @SuppressWarnings("ResourceType")
    public void animateLayout(final LinearLayout layout, boolean show) {
        // An alpha animation does not change visibility, so the caller must already have made the
        // layout VISIBLE for the fade-in to be seen.
        if (show && showAnimation != null)
            layout.startAnimation(showAnimation);
        else if (hideAnimation != null) {
            // One hide Animation object is shared by all rows, so its listener is replaced on each
            // call to point at the layout being collapsed now.
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    // Hiding only after the fade ends lets the 120 ms fade-out be seen before the
                    // block leaves the layout.
                    layout.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override public void onAnimationStart(Animation animation) { }
            });
            layout.startAnimation(hideAnimation);
        }
    }


    /**
     * Fills one recycled row for items[position]. The click listeners capture this position, and
     * they stay current because every click rebinds all rows with notifyDataSetChanged.
     */
    public void bindView(final ViewHolder holder, final int position) {
        LinearLayout rowView = (LinearLayout) holder.root;

        // show date, contact
        rowView.findViewById(R.id.row_isite_date).setVisibility(View.VISIBLE);
        // Recycled rows keep the visibility set for their previous item, so the defaults are reset
        // first: date and contact shown, entry text hidden. The branches below then adjust them
        // for this item.
        rowView.findViewById(R.id.page_contact).setVisibility(View.VISIBLE);
        rowView.findViewById(R.id.page_entry).setVisibility(View.GONE);

        // row header
        Calendar today = Calendar.getInstance();
        // A flagged item is a reservation and gets the reservation icon. Any other item gets the
        // clock icon, and its title and contact are hidden.
        if (((PageSummary) items.get(position)).flagged)
            ((ImageView) rowView.findViewById(R.id.page_clock)).setImageResource(ThemeUtils.getThemeResId(activity, R.attr.ic_rsv));
        else {
            ((ImageView) rowView.findViewById(R.id.page_clock)).setImageResource(ThemeUtils.getThemeResId(activity, R.attr.ic_clock_tl));
            // The title's visibility is not reset above, so for flagged rows it is set only in the
            // loaded-values branch below.
            rowView.findViewById(R.id.page_contact).setVisibility(View.GONE);
            rowView.findViewById(R.id.page_title).setVisibility(View.GONE);
        }

        // populate title and contact, or the entry text
        ContentValues thePage = PageDao.loadValues(((PageSummary) items.get(position)).id, activity, dbHelper);
        // When the page cannot be loaded or has no values, the title, contact and entry texts are
        // left as the recycled view last had them.
        if (thePage != null && thePage.size() > 0) {
            if (((PageSummary) items.get(position)).flagged)
            {
                // Column keys are read from string resources, so the resource values must match
                // the names the values are stored under.
                String sTitle = thePage.getAsString(activity.getString(R.string.title));
                if (sTitle!=null && !sTitle.isEmpty()) {
                    ((TextView) rowView.findViewById(R.id.page_title)).setText(sTitle);
                    rowView.findViewById(R.id.page_title).setVisibility(View.VISIBLE);
                }
                else {
                    ((TextView) rowView.findViewById(R.id.page_title)).setText("");
                    rowView.findViewById(R.id.page_title).setVisibility(View.GONE);
                }


                thePage.getAsString(activity.getString(R.string.contact_entry_ids));
                String sContact = thePage.getAsString(activity.getString(R.string.contact));
                // A null or empty contact clears the text and removes the view, so an empty line
                // takes no space.
                if (sContact!=null && !sContact.isEmpty()) {
                    ((TextView) rowView.findViewById(R.id.page_contact)).setText(sContact);
                    rowView.findViewById(R.id.page_contact).setVisibility(View.VISIBLE);
                }
                else {
                    ((TextView) rowView.findViewById(R.id.page_contact)).setText("");
                    rowView.findViewById(R.id.page_contact).setVisibility(View.GONE);
                }
            } else {
                ((TextView) rowView.findViewById(R.id.page_entry)).setText(thePage.getAsString(activity.getString(R.string.address)));
                // History rows show the stored address in place of the title and contact.
                rowView.findViewById(R.id.page_entry).setVisibility(View.VISIBLE);
            }
        }

        // The header time comes from the summary's time field, not from the loaded record.
        today.setTimeInMillis(((PageSummary) items.get(position)).time);
        ((TextView) rowView.findViewById(R.id.row_isite_date)).setText(TimeFormat.formatDateTime(activity, today));

        // toggle expanded view
        rowView.findViewById(R.id.row_header).setOnClickListener(new View.OnClickListener() {
            // Each item keeps its own selected flag, so several rows can be expanded at once. A
            // second click collapses the same row.
            @Override
            public void onClick(View v) {
                ((PageSummary) items.get(position)).selected = !((PageSummary) items.get(position)).selected;
                // Only this position is animated on the rebind that follows. All other rows switch
                // state without a fade.
                expandedPosition = position;
                // Rebinds every row, which refreshes the details button, the expanded block and
                // the captured positions.
                notifyDataSetChanged();
            }
        });

        // details button
        if (((PageSummary) items.get(position)).selected) {
            // The details button is visible only while the row is selected.
            rowView.findViewById(R.id.page_details).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.page_details).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens the edit screen for this page, passing the page id under the extra
                    // "id" with request code 9301.
                    Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                    intent.putExtra("id", ((PageSummary)items.get(position)).id);
                    activity.startActivityForResult(intent, 9301);
                }
            });
            // expand view: display entry
            bindDetails(holder, position);
            // The block is made visible before any fade, since the animation only changes alpha.
            rowView.findViewById(R.id.row_expanded_details).setVisibility(View.VISIBLE);
            // The fade-in plays only on the row just clicked. Other selected rows appear at once
            // on rebinds.
            if (expandedPosition == position)
                animateLayout((LinearLayout)rowView.findViewById(R.id.row_expanded_details), true);
        }
        else { // collapse view
            // Unselected rows lose the details button. Only the row whose header was just clicked
            // fades out, and the listener hides it at the end of the fade.
            rowView.findViewById(R.id.page_details).setVisibility(View.GONE);
            // Every other unselected row is hidden at once, with no animation.
            int fx = expandedPosition;
            if (fx == position)
                animateLayout((LinearLayout)rowView.findViewById(R.id.row_expanded_details), false);
            else
                rowView.findViewById(R.id.row_expanded_details).setVisibility(View.GONE);
        }
    }

    /**
     * Created in the constructor and shared by all rows, so one fade runs on one row at a time.
     */
    Animation showAnimation;
    Animation hideAnimation;

    /**
     * Fills the expanded block of a selected row. It loads the record a second time, separately
     * from the load in bindView.
     */
    private void bindDetails(ViewHolder holder, int position)
    {
        ContentValues curRec = PageDao.loadValues(((PageSummary) items.get(position)).id, activity, dbHelper);
        // With no record, the expanded views keep what the recycled row last showed.
        if (curRec==null)
            return;

        String sDate = null;
        String sName = null;
        Calendar today = Calendar.getInstance();
        String sEntries = null;

        // The stored time is unboxed straight into the calendar and shown as day, month and year.
        // The record must therefore hold a time value.
        today.setTimeInMillis(curRec.getAsLong(activity.getString(R.string.time)));
        sDate = TimeFormat.formatDayMonthYear(activity, today);

        ((TextView) holder.root.findViewById(R.id.row_entry_checkin_value)).setText(sDate);
        holder.root.findViewById(R.id.row_entry_checkin_value).setVisibility(View.VISIBLE);
        sName = curRec.getAsString(activity.getString(R.string.name));
        // An empty or null name removes the name line instead of showing a blank.
        if (sName!=null && !sName.isEmpty()) {
            ((TextView) holder.root.findViewById(R.id.row_entry_name_value)).setText(sName);
            holder.root.findViewById(R.id.row_entry_name_value).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) holder.root.findViewById(R.id.row_entry_name_value)).setText("");
            holder.root.findViewById(R.id.row_entry_name_value).setVisibility(View.GONE);
        }

        // Reservation records fill the reservation section. History records fill the details
        // section, and the other section is hidden at the end of each branch.
        if (((PageSummary)items.get(position)).flagged) {
            sName = curRec.getAsString(activity.getString(R.string.contact));
            if (sName!=null && !sName.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvtitle_value)).setText("* " + sName + " *");
                holder.root.findViewById(R.id.row_entry_rsvtitle_value).setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvtitle_value)).setText("");
                holder.root.findViewById(R.id.row_entry_rsvtitle_value).setVisibility(View.GONE);
            }

            today.setTimeInMillis(curRec.getAsLong(activity.getString(R.string.edittime)));
            // The reservation date is shown as the stored string, with no formatting.
            sDate= curRec.getAsString(activity.getString(R.string.rsv_date));
            ((TextView) holder.root.findViewById(R.id.row_entry_rsv_date_value)).setText(sDate);
            holder.root.findViewById(R.id.row_entry_rsv_date_value).setVisibility(View.VISIBLE);

            sDate = curRec.getAsString(activity.getString(R.string.address));
            // The address is reused in sDate. A null or empty value hides the address line.
            if (sDate!=null && !sDate.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvaddress_value)).setText(sDate);
                holder.root.findViewById(R.id.row_entry_rsvaddress_value).setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvaddress_value)).setText("");
                holder.root.findViewById(R.id.row_entry_rsvaddress_value).setVisibility(View.GONE);
            }

            // entry ids are replaced by their formatted text and stored back
            sEntries = curRec.getAsString(activity.getString(R.string.contact_entry_ids));
            // matches() tests the whole string: one or more digits and commas, with an optional
            // leading minus. "12,15" and "-5" match, while "", "a1" and text containing spaces do
            // not.
            if (sEntries!=null && sEntries.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                // A matching id list is replaced by formatted text and written back to the page.
                // On the next bind the stored text is tested again, and only a value that still
                // matches the pattern is converted again.
                sEntries = EventQuery.formatEntries(activity, dbHelper, sEntries);
                ContentValues cp = new ContentValues();
                cp.put(activity.getString(R.string.contact_entry_ids), sEntries);
                PageDao.update3(((PageSummary) items.get(position)).id, cp, activity, dbHelper);
            }
            // Shows whichever value is current: the formatted text after a conversion, otherwise
            // the stored string as it was read.
            if (sEntries!=null && !sEntries.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvname_value)).setText(sEntries);
                holder.root.findViewById(R.id.row_entry_rsvname_value).setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvname_value)).setText("");
                holder.root.findViewById(R.id.row_entry_rsvname_value).setVisibility(View.GONE);
            }

            sName = curRec.getAsString(activity.getString(R.string.rsv_info));
            // A null or empty note hides its line, the same rule used for each optional field.
            if (sName!=null && !sName.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvinfo_value)).setText(sName);
                holder.root.findViewById(R.id.row_entry_rsvinfo_value).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvinfo_value)).setText("");
                holder.root.findViewById(R.id.row_entry_rsvinfo_value).setVisibility(View.GONE);
            }

            sName = curRec.getAsString(activity.getString(R.string.contact_phone));
            if (sName!=null && !sName.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvphone_value)).setText(sName);
                holder.root.findViewById(R.id.row_entry_rsvphone_value).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvphone_value)).setText("");
                holder.root.findViewById(R.id.row_entry_rsvphone_value).setVisibility(View.GONE);
            }


            sName = curRec.getAsString(activity.getString(R.string.contact_phone2));
            // The second phone has its own view, so either phone can be hidden on its own.
            if (sName!=null && !sName.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvphone2_value)).setText(sName);
                holder.root.findViewById(R.id.row_entry_rsvphone2_value).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.row_entry_rsvphone2_value)).setText("");
                holder.root.findViewById(R.id.row_entry_rsvphone2_value).setVisibility(View.GONE);
            }

            // The extra block and the history details block are hidden, so a recycled history row
            // shows only the reservation section.
            holder.root.findViewById(R.id.row_entry_extra).setVisibility(View.GONE);
            holder.root.findViewById(R.id.row_entry_details).setVisibility(View.GONE);
            holder.root.findViewById(R.id.row_entry_reservation).setVisibility(View.VISIBLE);
        } else {
        String sTime = null;
        // A stored entry time of -1 skips this block. The check-in time view is then neither set
        // nor hidden, and it keeps its last state.
        if (curRec.getAsLong(activity.getString(R.string.entry_time)) != -1) {
            today.setTimeInMillis(curRec.getAsLong(activity.getString(R.string.entry_time)));
            today.setTimeInMillis(curRec.getAsLong(activity.getString(R.string.entry_time)));
            sTime = TimeFormat.formatDateTime(activity, today);
            // A null or empty formatted time clears and hides the check-in time view.
            if (sTime!=null && !sTime.isEmpty()) {
                ((TextView) holder.root.findViewById(R.id.row_entry_checkin_time)).setText(sTime);
                ((TextView) holder.root.findViewById(R.id.row_entry_checkin_time)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.root.findViewById(R.id.row_entry_checkin_time)).setText("");
                ((TextView) holder.root.findViewById(R.id.row_entry_checkin_time)).setVisibility(View.GONE);
            }
        }

        sName = curRec.getAsString(activity.getString(R.string.address));
        // History records show the address in the details section with the same empty-or-null
        // rule.
        if (sName!=null && !sName.isEmpty()) {
            ((TextView) holder.root.findViewById(R.id.row_entry_address_value)).setText(sName);
            ((TextView) holder.root.findViewById(R.id.row_entry_address_value)).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) holder.root.findViewById(R.id.row_entry_address_value)).setText("");
            ((TextView) holder.root.findViewById(R.id.row_entry_address_value)).setVisibility(View.GONE);
        }

        sName = curRec.getAsString(activity.getString(R.string.contact_phone));
        if (sName!=null && !sName.isEmpty()) {
            ((TextView) holder.root.findViewById(R.id.row_entry_phone_value)).setText(sName);
            ((TextView) holder.root.findViewById(R.id.row_entry_phone_value)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.root.findViewById(R.id.row_entry_phone_value)).setText("");
            ((TextView) holder.root.findViewById(R.id.row_entry_phone_value)).setVisibility(View.GONE);
        }


        sName = curRec.getAsString(activity.getString(R.string.contact_phone2));
        if (sName!=null && !sName.isEmpty()) {
            ((TextView) holder.root.findViewById(R.id.row_entry_phone2_value)).setText(sName);
            ((TextView) holder.root.findViewById(R.id.row_entry_phone2_value)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.root.findViewById(R.id.row_entry_phone2_value)).setText("");
            ((TextView) holder.root.findViewById(R.id.row_entry_phone2_value)).setVisibility(View.GONE);
        }
        // The details section is shown and the reservation section hidden, the reverse of the
        // flagged branch.
        holder.root.findViewById(R.id.row_entry_details).setVisibility(View.VISIBLE);
        holder.root.findViewById(R.id.row_entry_reservation).setVisibility(View.GONE);
        }
    }

    /**
     * Holds the inflated row, and bindView and bindDetails reach every child view through root by
     * id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;
        public ViewHolder(LinearLayout v) {
            super(v);
            root = v;
        }
    }
}

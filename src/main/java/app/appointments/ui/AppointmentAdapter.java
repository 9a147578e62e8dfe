/*
 * Drives a RecyclerView list of EntryRecord rows, each showing a formatted start time, title,
 * subtitle and icon. Tapping a row flips its expanded flag, remembers that position in last and
 * rebinds every row. On that rebind, expanded rows show the edit and timetable buttons and have
 * InlineAppointmentLoader fill their details container, and the tapped row fades its details in or
 * out. When selection mode is on, each row shows a checkbox whose state is kept in ids by
 * appointment id rather than by position.
 */
package app.appointments.ui;

import app.data.BackupDatabaseHelper;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.AddAppointmentActivity;
import gmin.app.reservations.hr2.free.CsAppMl21Activity;
import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private BackupDatabaseHelper dataSource;
    private String filter;
    /**
     * Static, so every adapter instance reads the list passed to the most recent constructor call.
     */
    private static ArrayList<EntryRecord> items;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    private boolean flag = false;
    /**
     * Position of the row tapped last, or -1 before any tap; bindItem animates the details of only
     * this position.
     */
    private int last = -1;

    /**
     * Holds the boxed long ids of checked rows; it is not cleared when selection mode is toggled.
     */
    ArrayList ids = new ArrayList();
    private boolean multiple = false;

    /**
     * Stores the list without copying and builds the shared animations: a 300 ms fade-in and a 120
     * ms fade-out whose listener animateDetails sets on each use.
     */
    public AppointmentAdapter(Activity activity, BackupDatabaseHelper dataSource, ArrayList items, String filter) {
        this.activity = activity;
        this.dataSource = dataSource;
        this.items = items;
        this.filter = filter;

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(120);
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row layout is inflated unattached (false) because RecyclerView attaches the view itself.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(2131493003, parent, false);

        return new AppointmentViewHolder(layout);
    }

    /**
     * Text colours come from theme attributes through ThemeUtils; the indicator background is the
     * per-item iconRes drawable.
     */
    private void bindColors(AppointmentViewHolder holder, int position) {
        holder.root.setBackgroundColor(0x112233);
        ((TextView) holder.root.findViewById(R.id.date)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969121));
        ((TextView) holder.root.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969107));
        ((TextView) holder.root.findViewById(R.id.details)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969099));
        ((TextView) holder.root.findViewById(R.id.service)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969102));
        ((ImageView) holder.root.findViewById(R.id.indicator)).setBackgroundResource(items.get(position).iconRes);
    }

    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout root;

        public AppointmentViewHolder(LinearLayout layout) {
            super(layout);
            root = layout;
        }
    }

    /**
     * Every row is rebound so checkboxes appear or disappear at once.
     */
    public void toggleSelectionMode(){
        multiple = !multiple;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty instead of throwing.
        if (items==null){
            return 0;
        }
        else {
            return items.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bind data to the item view
        bindItem((AppointmentViewHolder) holder, position);
    }

    /**
     * With animate true only the fade-in runs, so the caller must make the layout visible first;
     * with false the fade-out ends by setting the layout GONE.
     */
    public void animateDetails(LinearLayout linearLayout, boolean animate) {
        if (animate && fadeInAnimation != null) {
            linearLayout.startAnimation(fadeInAnimation);
        } else {
            if (fadeOutAnimation == null) return;
            // A new listener replaces the previous one on the shared animation, so it hides
            // whichever layout was animated most recently.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            linearLayout.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Returns the live list, so later checkbox changes show through to the caller.
     */
    public ArrayList getSelectedIds() {
        return ids;
    }

    public boolean isSelectionMode() {
        return multiple;
    }

    /**
     * Recycled views may keep state from another item, so visibility, text, listeners and the
     * details container are all reset on every bind.
     */
    public void bindItem(AppointmentViewHolder holder, int position) {
        ((TextView) holder.root.findViewById(R.id.date)).setVisibility(View.VISIBLE);
        ((TextView) holder.root.findViewById(R.id.title)).setVisibility(View.GONE);
        ((TextView) holder.root.findViewById(R.id.details)).setVisibility(View.VISIBLE);
        ((TextView) holder.root.findViewById(R.id.service)).setVisibility(View.VISIBLE);

        ((ImageView) holder.root.findViewById(R.id.indicator)).setVisibility(View.VISIBLE);

        // The stored start time is taken as epoch milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(items.get(position).startTime);

        // Bind data to the view
        ((TextView) holder.root.findViewById(R.id.date)).setText(
                TimeFormat.formatDateTime(activity, cal));
        ((TextView) holder.root.findViewById(R.id.title)).setText(
                "");

        ((TextView) holder.root.findViewById(R.id.details)).setText(items.get(position).title);
        ((TextView) holder.root.findViewById(R.id.service)).setText(items.get(position).subtitle);

        bindColors(holder, position);

        if (!multiple){
            holder.root.findViewById(R.id.mainCheck).setVisibility(View.GONE);
        }
        else{
            holder.root.findViewById(R.id.mainCheck).setVisibility(View.VISIBLE);
            ((CheckBox)holder.root.findViewById(R.id.check)).setOnCheckedChangeListener(null);

            // The listener was detached just above, so restoring the checkbox state here for a
            // recycled view does not add or remove ids.
            if (ids.contains(items.get(position).id)){
                ((CheckBox)holder.root.findViewById(R.id.check)).setChecked(true);
            }
            else{
                ((CheckBox)holder.root.findViewById(R.id.check)).setChecked(false);
            }

            ((CheckBox)holder.root.findViewById(R.id.check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b){
                        ids.add(items.get(position).id);
                    }
                    else{
                        // The long id is boxed to Long, so ArrayList.remove(Object) is chosen and
                        // the id itself is removed, not an element at that index.
                        ids.remove(items.get(position).id);
                    }
                }
            });

        }

        // The tap only flips the flag; the visible change happens when notifyDataSetChanged
        // rebinds the rows.
        holder.root.findViewById(R.id.touchWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(position).expanded) {
                    items.get(position).expanded = false;
                } else {
                    items.get(position).expanded = true;
                }

                // Remember the toggled item so its details are animated on rebind
                last = position;

                notifyDataSetChanged();
            }
        });

        // Expanded rows get the two action buttons and their details loaded again on every bind.
        if (items.get(position).expanded) {
            holder.root.findViewById(R.id.delete).setVisibility(View.VISIBLE);
            holder.root.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editAppointment = new Intent(activity, AddAppointmentActivity.class);
                    editAppointment.putExtra("appointment_db_id", items.get(position).id);
                    // Opens the edit screen for this appointment's database id with a result
                    // expected back.
                    activity.startActivityForResult(editAppointment, 8940);
                }
            });

            holder.root.findViewById(R.id.timetable).setVisibility(View.VISIBLE);

            holder.root.findViewById(R.id.timetable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(items.get(position).startTime);
                    Intent editAppointment = new Intent(activity, CsAppMl21Activity.class);
                    // Calendar.MONTH is zero-based, so January is passed as 0.
                    editAppointment.putExtra("y", cal.get(Calendar.YEAR));
                    editAppointment.putExtra("m", cal.get(Calendar.MONTH));
                    editAppointment.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                    activity.startActivity(editAppointment);
                }
            });

            InlineAppointmentLoader inlineAppointmentLoader = new InlineAppointmentLoader();
            inlineAppointmentLoader.bindDetails(activity,
                    dataSource,
                    (LinearLayout) holder.root.findViewById(R.id.details_container),
                    items.get(position).id, filter);

            // Made visible before the fade-in so the animation is seen.
            holder.root.findViewById(R.id.details_container).setVisibility(View.VISIBLE);

            // Only the tapped row animates; other expanded rows appear without animation.
            if (last == position){
                animateDetails((LinearLayout) holder.root.findViewById(R.id.details_container), true);
            }
        } else {

            holder.root.findViewById(R.id.delete).setVisibility(View.GONE);
            holder.root.findViewById(R.id.timetable).setVisibility(View.GONE);

            // The tapped row fades out and is hidden when the animation ends; other collapsed rows
            // are hidden at once.
            if (last == position){
                animateDetails((LinearLayout) holder.root.findViewById(R.id.details_container), false);
            }
            else{
                ((LinearLayout) holder.root.findViewById(R.id.details_container)).setVisibility(View.GONE);
            }
        }
    }
}

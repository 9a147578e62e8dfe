/*
 * Lets the user set the start and end time of one weekday's period. The weekday comes from the int
 * extra "d", which is used both as a Calendar day-of-week and as the record index in RecordTable2.
 * onStart sizes the preview and calls refreshPeriods, which reads the stored times, redraws a
 * DayPeriodView and labels the two buttons. Each button opens TimePickerDlgAct for a result, and
 * onActivityResult writes the picked time straight to the database and refreshes. The save button
 * therefore writes no period values; it only records a sync stamp and closes with RESULT_OK.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.RecordTable2;
import NetworkState.ScreenUtils;
import app.data.SyncPrefs;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import model.DayPeriodView;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class SetDayPeriodAct extends Activity {

    /**
     * Created in onCreate only after the day extra passes its checks, so it stays null when the
     * activity finishes early.
     */
    private BackupDatabaseHelper dbHelper = null;
    Activity activity = this;
    /**
     * Holds the "d" extra; it serves as Calendar.DAY_OF_WEEK for the title and as the row index
     * for every RecordTable2 read and write.
     */
    int dayOfWeek;

    /**
     * Preview size in pixels, -1 until onStart computes it; layoutParams is built from these
     * values there.
     */
    int viewWidth = -1;
    int viewHeight = -1;
    int viewMargin = -1;
    LinearLayout.LayoutParams layoutParams = null;

    String dayName = "";
    /**
     * Current period bounds, as loaded by refreshPeriods or replaced by a picker result.
     * onActivityResult writes all four back together, so the bound that was not picked is
     * rewritten with its last loaded value.
     */
    int startHour = -1;
    int startMinute = - 1;
    int endHour = -1;
    int endMinute = -1;



    private void  refreshPeriods(){

        // Reads the four stored bounds of this day; getAsInteger results are unboxed into int
        // fields, so the row must hold all four keys.
        ContentValues v = RecordTable2.getValuesByIndex(dayOfWeek, getApplicationContext(), dbHelper);
        startHour = v.getAsInteger(activity.getString(R.string.key_dow_start_hour));
        startMinute = v.getAsInteger(activity.getString(R.string.key_dow_start_min));
        endHour = v.getAsInteger(activity.getString(R.string.key_dow_end_hour));
        endMinute = v.getAsInteger(activity.getString(R.string.key_dow_end_min));


        // A new preview is built on every refresh, and the container's old views are removed first
        // so it holds only the latest one.
        DayPeriodView pv = new DayPeriodView(getApplicationContext(),
                viewWidth,
                viewHeight,
                ThemeUtils.getThemeColor(activity, R.attr.itemTextSelectedColor),
                ThemeUtils.getThemeColor(activity, R.attr.itemBackSelectedColor),
                ThemeUtils.getThemeColor(activity, R.attr.itemGridColor),
                ThemeUtils.getThemeColor(activity, R.attr.primaryColorDark),
                v.getAsInteger(activity.getString(R.string.key_dow_start_hour)),
                v.getAsInteger(activity.getString(R.string.key_dow_start_min)),
                v.getAsInteger(activity.getString(R.string.key_dow_end_hour)),
                v.getAsInteger(activity.getString(R.string.key_dow_end_min)),
                0,
                24,
                true);

        ((LinearLayout)findViewById(R.id.svdp_lin_period_visual)).removeAllViews();
        ((LinearLayout)findViewById(R.id.svdp_lin_period_visual)).addView(pv, layoutParams);

        // One Calendar is reused for both labels: seconds are zeroed and only hour and minute
        // change, so TimeFormat sees today's date with the stored time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMinute);

        ((Button)findViewById(R.id.svdp_btn_start)).setText(TimeFormat.formatTime(activity, c));

        // Reusing c is enough because both hour and minute are overwritten before the second
        // format.
        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);
        ((Button)findViewById(R.id.svdp_btn_end)).setText(TimeFormat.formatTime(activity, c));

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 12763 is the request code used for the time picker dialog
        if(requestCode == 12763 && resultCode == RESULT_OK && data.hasExtra("svi") && data.hasExtra("h") && data.hasExtra("m")){
           // "svi" echoes the button id sent with the request and tells which bound the picked
           // time replaces; the fallback values in these getIntExtra calls are never used because
           // hasExtra was checked above.
           int which = data.getIntExtra("svi", -1);
            if(which == R.id.svdp_btn_start){
                startHour = data.getIntExtra("h", 0);
                startMinute = data.getIntExtra("m", 0);
            }

            else if(which == R.id.svdp_btn_end){
                endHour = data.getIntExtra("h", 23);
                endMinute = data.getIntExtra("m", 59);
            }

            // A fresh ContentValues with the day key and all four bounds is written by index, then
            // refreshPeriods reloads from the database so the buttons and preview show what was
            // stored.
            ContentValues v = new ContentValues();
            v.put(activity.getString(R.string.key_dow), dayOfWeek);
            v.put(activity.getString(R.string.key_dow_start_hour), startHour);
            v.put(activity.getString(R.string.key_dow_start_min), startMinute);
            v.put(activity.getString(R.string.key_dow_end_hour), endHour);
            v.put(activity.getString(R.string.key_dow_end_min), endMinute);

            RecordTable2.updateValuesByIndex(dayOfWeek, v, activity, dbHelper);

            refreshPeriods();
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeFromPrefs(activity);
        // requestWindowFeature has to come before setContentView or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_set_dow_period);



        // Without a usable day there is nothing to edit, so both a missing extra and the -1
        // fallback end the activity with RESULT_CANCELED.
        if(!getIntent().hasExtra("d")){
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;

        }else{

            dayOfWeek = getIntent().getIntExtra("d", -1 );
            if(dayOfWeek == -1){
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
        }



        dbHelper = new BackupDatabaseHelper(getApplicationContext());

        // The weekday name comes from %tA on a Calendar moved to that day in the current week, in
        // the default locale; its first letter is then upper-cased, so "monday" would become
        // "Monday".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        dayName = String.format("%tA", calendar, calendar);
        dayName = dayName.substring(0,1).toUpperCase() + dayName.substring(1);

        ((TextView)findViewById(R.id.svdp_txt_view_title)).setText(dayName);



        ((Button)findViewById(R.id.svdp_btn_start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker preset with the current start time; both buttons use request
                // code 12763, so "svi" is what lets onActivityResult tell them apart.
                Intent i = new Intent(activity, TimePickerDlgAct.class);
                i.putExtra("h", startHour);
                i.putExtra("m", startMinute);
                i.putExtra("mg", 5);
                i.putExtra("svi", R.id.svdp_btn_start);
                i.putExtra("tt", activity.getString(R.string.dlg_title_set_period_start));
                startActivityForResult(i, 12763);
            }
        });



        ((Button)findViewById(R.id.svdp_btn_end)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same request as for the start button, but preset with the end time and tagged
                // with the end button's id.
                Intent i = new Intent(activity, TimePickerDlgAct.class);
                i.putExtra("h", endHour);
                i.putExtra("m", endMinute);
                i.putExtra("mg", 5);
                i.putExtra("svi", R.id.svdp_btn_end);
                i.putExtra("tt", activity.getString(R.string.dlg_title_set_period_end));
                startActivityForResult(i, 12763);
            }
        });

        findViewById(R.id.bottom_button_bar_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the current time as a sync stamp, with 2 as its last argument, before
                // closing with RESULT_OK.
                new SyncPrefs().saveWebCalStamp(getApplicationContext(), System.currentTimeMillis(), 2);
                setResult(RESULT_OK);
                finish();
            }
        });




    }



    @Override
    protected void onDestroy() {
        // dbHelper is null when onCreate returned early on a bad day extra.
        if(dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {


        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();


        // Sizes are computed here, before refreshPeriods, because refreshPeriods adds the preview
        // with layoutParams. The width is 80% of the screen width, so 1080 pixels gives 864, and
        // the height is twice the dimension resource.
        viewWidth = (int)(ScreenUtils.getScreenSize(activity)[0] * 0.8);
        viewHeight = getResources().getDimensionPixelSize(R.dimen.dlg_set_dow_period_size) * 2;
        viewMargin = getResources().getDimensionPixelSize(R.dimen.dlg_set_dow_period_margins);

        layoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.setMargins(0,10, 0, viewMargin);


        refreshPeriods();



    }






}

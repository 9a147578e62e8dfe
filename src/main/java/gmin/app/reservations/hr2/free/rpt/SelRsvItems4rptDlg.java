/*
 * Lets the user pick a report date range and the report sections to include, keeps every choice in
 * the package-named SharedPreferences, and builds the reports in the background. restoreSelections
 * loads saved or default dates and checkbox states into the views and then wires their listeners.
 * The date buttons pass the current value to DatePickerAct, and onActivityResult stores the day
 * that comes back. The static startMillis and endMillis carry the range from these handlers to
 * ReportLoadTask, which exports a period report and a full report while the dialog's controls are
 * disabled. An account must exist before any task runs; without one, the account picker starts
 * instead.
 */
package gmin.app.reservations.hr2.free.rpt;

import account.AccountPicker;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.TimeFormat;
import app.data.ThemeUtils;

import app.notify.HtmlReportExporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;

import java.util.Calendar;

public class SelRsvItems4rptDlg extends Activity {

    /**
     * Reference to the outer activity, used by the listeners and by the task's error handling.
     */
    Activity activity = this;

    /**
     * Range bounds in epoch milliseconds, -1 until restoreSelections loads them. Default and
     * picked dates put the start at 00:00:00 and the end at 23:59:00 of their days.
     */
    static long startMillis = -1;
    static long endMillis   = -1;
    /**
     * Day passed in the launching intent as "y", "m" and "d", or today when those extras are
     * missing. The month is zero-based, as Calendar uses it.
     */
    static int  selectedYear,selectedMonth,selectedDay;
    /**
     * Number of days to view, as passed in the intent.
     */
    static int viewDays;    //-days to view




    /**
     * Runs both exports off the UI thread. onPreExecute disables the UI and onPostExecute enables
     * it again.
     */
    class ReportLoadTask extends AsyncTask {

        Activity activity = null;

        /**
         * loadReport sets these to the exporter's output or to the error text.
         */
        String reportResult = "";
        String summaryResult = "";

        String message;

        public ReportLoadTask(Activity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadReport( (Void[])params );
        }

        /**
         * Builds the period report for the saved range and waits for the HTML viewer to finish
         * loading. It then builds the full report if an account exists. Each stage catches its own
         * failure and stores the error text, so a failed period report still lets the full report
         * run. It always returns 1.
         */
        protected Integer loadReport(Void... unused) {
            BackupDatabaseHelper dbhlp = new BackupDatabaseHelper( getApplicationContext() );
            ConfigStore configStore= new ConfigStore( getApplicationContext() );
            if(activity != null ) {
                // Parameters
                Calendar dateFrom = Calendar.getInstance();
                // The start is the saved start date shown on the start button.
                dateFrom.setTimeInMillis(startMillis);
                Calendar dateTo = Calendar.getInstance();
                dateTo.setTimeInMillis(endMillis);
                dateTo.set(Calendar.MINUTE, 0);
                dateTo.set(Calendar.SECOND, 0);
                dateTo.set(Calendar.HOUR_OF_DAY, 0);
                // The end is midnight after the saved end date. For example, an end date of day 17
                // gives day 18 at 00:00.
                dateTo.add(Calendar.DATE, 1);

                try {
                    long atId = 1;
                    // The id passed to the period export is fixed at 1, and the range comes only
                    // from the static fields.
                    reportResult = HtmlReportExporter.exportPeriodReport( activity, dbhlp, configStore, atId, dateFrom, dateTo, true );
                    // Polls every 50 ms until the viewer stops loading or 7 seconds pass, so this
                    // stage waits at most about 7 seconds before the next one starts.
                    ActHtmlViewerCL.startLoading();
                    long t1 = System.currentTimeMillis();
                    while (ActHtmlViewerCL.isLoading() && System.currentTimeMillis() - t1 < 7 * 1000) {
                        Thread.sleep( 50 );
                    }
                } catch (Exception ex) {
                    reportResult = activity.getString(R.string.export_error_txt);
                }
                try {
                    // Short pause before the full report. A missing account sends the user to the
                    // picker instead of exporting.
                    Thread.sleep(250);
                    AccountPicker ap = new AccountPicker();
                    if( !ap.hasAccount(SelRsvItems4rptDlg.this.activity) ){
                        ap.pickAccount(SelRsvItems4rptDlg.this.activity);
                    }else {
                        summaryResult = HtmlReportExporter.exportFullReport(activity, dbhlp, true);
                    }
                } catch (Exception ex) {
                    summaryResult = activity.getString(R.string.export_error_txt);
                }
            }
            return 1;
        }


        /**
         * Runs on the UI thread before doInBackground. It disables the date buttons, the report
         * button and the checkboxes, so the range cannot change during an export.
         */
        protected void onPreExecute() {
            if( activity == null ){
                return ;
            }
            setItemsEnabled(false);
        }

        protected void onLoadFinished(Integer result) {
            // The controls are enabled again whatever the result.
            setItemsEnabled(true);

            if( this.reportResult == activity.getString(R.string.export_error_txt) ||
                    this.summaryResult == activity.getString(R.string.export_error_txt) ){
                String strMsg = activity.getString(R.string.export_error_txt);
                HtmlReportExporter.showErrorDialog(activity, true, strMsg);
            }
        }


        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Integer)result);
        }
    }

    /**
     * Enables the two date buttons and the report button, or dims them to alpha 0.79. It then
     * walks the direct children of the grid layout and toggles each CheckBox found inside a
     * RelativeLayout child. Checkboxes nested deeper, or placed directly in the grid, are left
     * alone.
     */
    private void setItemsEnabled(boolean enabled ){
        CheckBox chkBox;
        float alpha=1.0f;
        if( !enabled ) {
            alpha = 0.79f;
        }
        findViewById(R.id.startDateBtn).setEnabled(enabled);
        findViewById(R.id.startDateBtn).setAlpha(alpha);
        findViewById(R.id.endDateBtn).setEnabled(enabled);
        findViewById(R.id.endDateBtn).setAlpha(alpha);
        findViewById(R.id.makeReportBtn).setEnabled(enabled);
        findViewById(R.id.makeReportBtn).setAlpha(alpha);

        for(int i=0; i<((LinearLayout)findViewById(R.id.sel_rsv_items_4rpt_dlg_grid_view)).getChildCount(); i++){
            if (((LinearLayout)findViewById(R.id.sel_rsv_items_4rpt_dlg_grid_view)).getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout rl = (RelativeLayout)((LinearLayout)findViewById(R.id.sel_rsv_items_4rpt_dlg_grid_view)).getChildAt(i);
                for(int j=0; j<rl.getChildCount(); j++){
                    if (rl.getChildAt(j) instanceof CheckBox) {
                        chkBox = (CheckBox)rl.getChildAt(j);
                        chkBox.setEnabled(enabled);
                    }
                }
            }
        }
    }

    /**
     * Must run after setContentView, since it looks up views. It loads the saved dates and
     * checkbox states into the views first and attaches listeners only afterwards, so the
     * restoring setChecked calls write nothing back.
     */
    void restoreSelections(){

        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // DateFrom
        Calendar dateFrom = Calendar.getInstance();
        startMillis = prefs.getLong(getString(R.string.rpt_date_from),0 );
                // A stored 0 or a missing value means no saved start, so today at 00:00:00 is used
                // and saved.
                if( startMillis>0) {
            dateFrom.setTimeInMillis(startMillis);
        }else{
            dateFrom.set(Calendar.SECOND, 0);
            dateFrom.set(Calendar.MINUTE, 0);
            dateFrom.set(Calendar.HOUR_OF_DAY, 0);
            editor.putLong(getString(R.string.rpt_date_from), dateFrom.getTimeInMillis() );
            editor.commit();
            startMillis = dateFrom.getTimeInMillis();
        }
        ((Button)findViewById(R.id.startDateBtn)).setText(TimeFormat.formatDayMonthYear(activity, dateFrom));

        // DateTo (continues from the same calendar instance)
        Calendar dateTo = dateFrom;
        // Setting the end time here also moves dateFrom. The start button text was already set
        // from it, so that text is unaffected.
        endMillis = prefs.getLong(getString(R.string.rpt_date_to), 0  );
        if(endMillis>0) {
            dateTo.setTimeInMillis( endMillis );
        }else{
            dateTo.set(Calendar.SECOND, 0);
            dateTo.set(Calendar.MINUTE, 59);
            dateTo.set(Calendar.HOUR_OF_DAY, 23);
            //-default day view
            dateTo.add(Calendar.DATE, 30);
            editor.putLong(getString(R.string.rpt_date_to), dateTo.getTimeInMillis() );
            editor.commit();
            endMillis = dateTo.getTimeInMillis();
        }
        ((Button)findViewById(R.id.endDateBtn)).setText(TimeFormat.formatDayMonthYear(activity, dateTo));


        boolean checked;
        // Each section flag is true when it was never stored.
        checked = prefs.getBoolean(getString(R.string.rpt_print_sale_rsv), true);
        ((CheckBox)findViewById(R.id.saleChBox)).setChecked( checked );
        checked = prefs.getBoolean(getString(R.string.rpt_print_sale_rsv_by_account), true);
        ((CheckBox)findViewById(R.id.saleByBankAccChBox)).setChecked( checked );
        checked = prefs.getBoolean(getString(R.string.rpt_print_sale_rsv_by_category), true);
        ((CheckBox)findViewById(R.id.saleByServiceChBox)).setChecked( checked );
        checked = prefs.getBoolean(getString(R.string.rpt_print_svc), true);
        ((CheckBox)findViewById(R.id.svcChBox)).setChecked( checked  );
        checked = prefs.getBoolean(getString(R.string.rpt_print_exp), true);
        ((CheckBox)findViewById(R.id.expChBox)).setChecked( checked  );
        checked = prefs.getBoolean(getString(R.string.rpt_print_input), true);
        ((CheckBox)findViewById(R.id.inputChBox)).setChecked( checked  );
        checked = prefs.getBoolean(getString(R.string.rpt_print_transfer), true);
        ((CheckBox)findViewById(R.id.transferChBox)).setChecked( checked  );
        checked = prefs.getBoolean(getString(R.string.rpt_print_trn_cat_summary), true);
        ((CheckBox)findViewById(R.id.transCatChBox)).setChecked( checked  );
        checked = prefs.getBoolean(getString(R.string.rpt_print_trn_desc_summary), true);
        ((CheckBox)findViewById(R.id.transDescChBox)).setChecked( checked  );

        ((Button)findViewById(R.id.startDateBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, DatePickerAct.class);
                // The button's view id and its current date go to DatePickerAct. Request code
                // 17485 marks the start date.
                intent.putExtra("svi", v.getId() );
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startMillis);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // pass date from prefs to DatePickerAct()
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                startActivityForResult(intent, 17485);
            }
        });

        ((Button)findViewById(R.id.endDateBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", v.getId() );
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(endMillis);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // pass date from prefs to DatePickerAct()
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                // Request code 17486 marks the end date.
                startActivityForResult(intent, 17486);
            }
        });


        ((CheckBox)findViewById(R.id.saleChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            // Each checkbox listener commits its own preference key at once, so the choice
            // persists even if the dialog closes before a report is made.
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_sale_rsv), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.saleByBankAccChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_sale_rsv_by_account), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.saleByServiceChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_sale_rsv_by_category), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.svcChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_svc), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.expChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_exp), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.inputChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_input), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.transferChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_transfer), checked);
                editor.commit();
            }
        });


        ((CheckBox)findViewById(R.id.transCatChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_trn_cat_summary), checked);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.transDescChBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.rpt_print_trn_desc_summary), checked);
                editor.commit();
            }
        });

        // The report starts only when an account exists. Otherwise the picker opens, and
        // onActivityResult clicks this button again when request 17032 returns with an account.
        findViewById(R.id.makeReportBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String msg="...";

                AccountPicker accountPicker = new AccountPicker();
                if (!accountPicker.hasAccount(activity)) {
                    accountPicker.pickAccount(activity);
                    return;
                }

                ReportLoadTask rldt = new ReportLoadTask(activity,msg);
                // execute runs onPreExecute on the UI thread before the background work.
                rldt.execute(new Void[0]);

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result returns early and also skips the range check at the end.
        if (resultCode != RESULT_OK) {
            return;
        }


        // For request 17032 the result goes to AccountPicker. With an account present, storage is
        // relocated, the controls are disabled and the report button is clicked again. This branch
        // returns before the range check.
        if( requestCode == 17032 ){
            AccountPicker ap = new AccountPicker();
            ap.handleResult(activity, data);
            if( ap.hasAccount(getApplicationContext()) ) {
                ConfigStore.relocateStorage(getApplicationContext());
                setItemsEnabled(false);

                findViewById(R.id.makeReportBtn).callOnClick();
            }
            return;
        }else if( requestCode == 17485 || requestCode == 17486 ) {
            // Only the year is checked, because month 0 (January) is a valid value.
            if( (data != null) && (data.getIntExtra("y", -1) > 0)) {
                // Parameters
                Calendar date = Calendar.getInstance();
                date.set(Calendar.YEAR, data.getIntExtra("y", -1) );
                date.set(Calendar.MONTH, data.getIntExtra("m", -1) );
                date.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1) );

                if( requestCode == 17485 ) {
                    // A picked start day is set to 00:00:00 and a picked end day to 23:59:00,
                    // matching the defaults in restoreSelections.
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    startMillis = date.getTimeInMillis();
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(getString(R.string.rpt_date_from), date.getTimeInMillis());
                    editor.commit();
                    ((Button)findViewById(R.id.startDateBtn)).setText(TimeFormat.formatDayMonthYear(activity, date));
                }else if( requestCode == 17486 ) {
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MINUTE, 59);
                    date.set(Calendar.HOUR_OF_DAY, 23);
                    endMillis = date.getTimeInMillis();
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(getString(R.string.rpt_date_to), date.getTimeInMillis());
                    editor.commit();
                    ((Button)findViewById(R.id.endDateBtn)).setText(TimeFormat.formatDayMonthYear(activity, date));
                }
            }
        }


        // If the start lies after the end, the report button is disabled and its image fades to
        // alpha 100 of 255. For example, a start of the 20th at 00:00 against an end of the 18th
        // at 23:59 disables it.
        if( startMillis > endMillis ){
            ((ImageButton)findViewById(R.id.makeReportBtn)).setEnabled(false);
            ((ImageButton)findViewById(R.id.makeReportBtn)).setImageAlpha(100);
        }else{
            ((ImageButton)findViewById(R.id.makeReportBtn)).setEnabled(true);
            ((ImageButton)findViewById(R.id.makeReportBtn)).setImageAlpha(255);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title feature are applied before setContentView, because
        // requestWindowFeature must come before the content is set.
        ThemeUtils.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sel_rsv_items_4rpt_dlg);


        selectedYear  = -1;
        selectedMonth = -1;
        selectedDay   = -1;
        // Days to view come from the "vd" extra, or 7 when it is absent.
        viewDays = 7;
        if(getIntent() != null) {
            viewDays = getIntent().getIntExtra("vd", 7);
        }
        if(getIntent() != null && getIntent().hasExtra("y") && getIntent().hasExtra("m") && getIntent().hasExtra("d") ) {
            selectedYear = getIntent().getIntExtra("y", -1 );
            selectedMonth = getIntent().getIntExtra("m", -1 );
            selectedDay = getIntent().getIntExtra("d", -1 );
        }
        // Unless all three date extras are present, each missing extra falls back to the matching
        // field of today's date.
        if( selectedYear == -1 ) {
            Calendar calendar = Calendar.getInstance();
            selectedYear = getIntent().getIntExtra("y", calendar.get(Calendar.YEAR) );
            selectedMonth = getIntent().getIntExtra("m", calendar.get(Calendar.MONTH) );
            selectedDay = getIntent().getIntExtra("d", calendar.get(Calendar.DAY_OF_MONTH) );
        }

        // The views exist now, so the saved selections can be loaded into them.
        restoreSelections();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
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

}

/*
 * Shows appointments found either for a saved entry (MODE_SAVED) or for free text (MODE_TEXT),
 * limited to the check-in/check-out range stored through UiHelper. Each search runs as a
 * SearchTask started from onSearchClick, the text watcher, actionCallback or onStart. The task
 * disables the buttons, loads results through InlineAppointmentLoader and installs a new
 * AppointmentAdapter in the RecyclerView. The filter popup reports its choice to actionCallback,
 * which re-runs the search, toggles multi-select or exports HTML. The share confirmation calls
 * shareCallback, which deletes the selected records.
 */
package gmin.app.reservations.hr2.free.srch2;

import account.AccountPicker;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.FilterPopup;
import app.data.FilterableListAdapter;
import app.data.RecordSourceType;
import app.data.RecordLoader;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import app.data.TimestampedMap;
import app.data.TrialPeriods;
import app.data.AdBannerLoader;
import app.data.ConfirmDialog;

import app.notify.HtmlReportExporter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import app.appointments.ui.InlineAppointmentLoader;
import app.appointments.ui.AppointmentAdapter;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "StatementWithEmptyBody"})
public class SearchRsv_v2 extends Activity {
    // Values compared with searchMode. The 'md' extra defaults to 0, so an intent without it opens
    // in MODE_SAVED.
    public static int MODE_TEXT = 1;
    public static int MODE_SAVED = 0;

    // Trimmed labels of the saved entries, rebuilt in onCreate for the autocomplete dropdown only
    // in saved mode with at least one entry. Being static, the array outlives this activity
    // instance.
    private static String[] suggestions;
    // One request code serves both date fields. The 'svi' extra in the result tells which field
    // was picked.
    private final int DATE_PICKER_REQUEST = 9300;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView resultList;
    AutoCompleteTextView searchField;
    private RecyclerView.Adapter resultAdapter;
    // Created during activity construction on the main thread, so runnables that SearchTask posts
    // from its worker thread run on the UI thread.
    Handler handler = new Handler();
    // Holds the latest search. Each new search cancels the previous task before replacing it.
    SearchTask searchTask = null;
    ConfigStore settingsStore = null;
    BackupDatabaseHelper database = null;
    // Snapshot of all ConfigStore values, read once in onCreate. It is passed to the loader and
    // read for the export theme.
    ContentValues settings = null;
    // Maps each saved entry id to its 'name data' label. The search button, the text watcher and
    // the export all resolve an id by comparing trimmed labels for equality.
    private TimestampedMap savedEntries = new TimestampedMap();
    // Set to -1 in onCreate and compared with the resolved id. In saved mode, a search or export
    // starts only when the label lookup produces a different id.
    long selectedId = -1;
    // Id from the 'cid' extra. When it matches a saved entry, onCreate copies that entry's label
    // into the search field.
    long initialId = -1;

    // Together with checkOutDate this is the search window. Check-in is kept at 00:00:00 and
    // check-out at 23:56:00 of the chosen day, and both are persisted through UiHelper so the next
    // launch reuses them.
    Calendar checkInDate = null;
    Calendar checkOutDate = null;
    // Static, so the last 'md' value read in onCreate is shared by every instance of this
    // activity.
    private static int searchMode = 0;
    Activity activity = this;
    private static ArrayAdapter suggestionAdapter;

    private AdView adView;

    // Rebuilds savedEntries from the items table, reading _id, item_name and item_data from every
    // row.
    private boolean loadSavedEntries() {
        final TimestampedMap _tmp = new TimestampedMap();
        String tableName = getApplicationContext().getResources().getString(R.string.items_table);
        String[] tableColumns = new String[]{"_id", getApplicationContext().getResources().getString(R.string.item_data), getApplicationContext().getResources().getString(R.string.item_name),};
        final Cursor _cs = database.getReadableDatabase().query(tableName, tableColumns, null, null, null, null, null, null);
        // Clearing before filling means a reload never keeps rows that are gone from the table.
        savedEntries.clear();
        savedEntries.setTimestamp(selectedId);
        if (_cs != null) {
            if (_cs.moveToFirst()) {
                Long next = (long) 0;
                do {
                    // The label is name, a space, then data: name 'Anna' and data '555' give 'Anna
                    // 555'. A null column is concatenated as the text 'null'.
                    savedEntries.put(_cs.getLong(_cs.getColumnIndex("_id")), _cs.getString(_cs.getColumnIndex(getApplicationContext().getResources().getString(R.string.item_name))) + " " + _cs.getString(_cs.getColumnIndex(getApplicationContext().getResources().getString(R.string.item_data))));
                } while (_cs.moveToNext());
            }
        }
        if (_cs != null)
            _cs.close();

        // Always true, and onCreate ignores the result.
        return true;
    }

    // Returns a 'cleared' result to the caller (y, m and d set to -1 and an empty to_time) and
    // closes the screen.
    public boolean onClearClick(View view) {
        if (view.getId() == R.id.clear) {
            Intent intent = new Intent();
            intent.putExtra("y", -1);
            intent.putExtra("m", -1);
            intent.putExtra("d", -1);
            intent.putExtra("to_time", "");
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;

    }

    public boolean onSearchClick(View view) {
        if (view.getId() == R.id.go) {
            String query = searchField.getText().toString();
            // An empty field starts nothing, so onStart on a screen with no text does no work.
            if (null != query && !query.isEmpty()) {
                query = query.trim();
                long id = selectedId;
                // Example: a field of ' Anna 555 ' trims to 'Anna 555', which equals the trimmed
                // label 'Anna 555 ', so that entry's id is used.
                if (searchMode == MODE_SAVED) {
                    for (Map.Entry<Long, String> _ent : savedEntries.entrySet()) {
                        if (query.equals(_ent.getValue().trim())) {
                            id = _ent.getKey();
                            break;
                        }
                    }
                }
                // Saved mode proceeds only when the lookup found an entry whose id differs from
                // selectedId. Text mode always proceeds.
                if (id != selectedId || searchMode == MODE_TEXT) {
                    if (null != searchTask && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    searchTask = null;
                    if (searchMode == MODE_SAVED) {
                        searchTask = new SearchTask(handler, id, RecordSourceType.BY_USER);
                    } else {
                        // Text mode re-reads the field untrimmed, so the text handed to SearchTask
                        // keeps any surrounding spaces.
                        query = searchField.getText().toString();
                        if (null == query || query.isEmpty()) {
                            return true;
                        }
                        searchTask = new SearchTask(handler, query, RecordSourceType.BY_TEXT);
                    }
                    searchTask.execute();
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int rqs, final int rsl, final Intent data) {
        // A child result other than RESULT_OK is ignored for every request code.
        if (rsl != RESULT_OK) {
            return;
        }

        // The result for request 17032 is handed to AccountPicker.
        if (rqs == 17032) {
            AccountPicker accountPicker = new AccountPicker();

            accountPicker.handleResult(activity, data);

            if (accountPicker.hasAccount(getApplicationContext())) {
                // Once an account exists, storage is relocated and the export branch of
                // actionCallback is replayed with a synthetic message.
                ConfigStore.relocateStorage(getApplicationContext());
                Message dummyMessage = new Message();
                dummyMessage.arg1 = R.id.period_picker;
                actionCallback.handleMessage(dummyMessage);
            }
        }
        if (rqs == DATE_PICKER_REQUEST) {
            // All four extras are required. A partial result leaves both dates and labels
            // unchanged.
            if (data.hasExtra("svi") && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
                // Any 'svi' other than the check-in view id is treated as the check-out field.
                if (data.getIntExtra("svi", 0) == R.id.check_in_date) {
                    checkInDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    checkInDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    checkInDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

                    // Starting at midnight puts the whole first day inside the range.
                    checkInDate.set(Calendar.HOUR_OF_DAY, 00);
                    checkInDate.set(Calendar.MINUTE, 00);
                    checkInDate.set(Calendar.SECOND, 00);
                    UiHelper.saveTimestamp(getApplicationContext(), true, checkInDate.getTimeInMillis());
                } else {
                    checkOutDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    checkOutDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    checkOutDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

                    // Example: picking the same day in both fields covers 00:00:00 to 23:56:00 of
                    // that day.
                    checkOutDate.set(Calendar.HOUR_OF_DAY, 23);
                    checkOutDate.set(Calendar.MINUTE, 56);
                    checkOutDate.set(Calendar.SECOND, 00);
                    UiHelper.saveTimestamp(getApplicationContext(), false, checkOutDate.getTimeInMillis());
                }
                // Both labels are refreshed, even though only one date changed.
                TextView dateViewText = (TextView) findViewById(R.id.check_in_date);
                dateViewText.setText(TimeFormat.formatDayMonthYear(activity, checkInDate));
                dateViewText = (TextView) findViewById(R.id.check_out_date);
                dateViewText.setText(TimeFormat.formatDayMonthYear(activity, checkOutDate));

                // Saved mode re-runs only when the field text matches a saved label. Text mode
                // always calls onSearchClick, which ignores an empty field itself.
                if (searchMode == MODE_SAVED) {
                    String query = searchField.getText().toString().trim();
                    for (Map.Entry<Long, String> _ent : savedEntries.entrySet()) {
                        if (query.equals(_ent.getValue().trim())) {
                            onSearchClick((ImageView) findViewById(R.id.go));
                            break;
                        }
                    }

                } else if (searchMode == MODE_TEXT) {
                    onSearchClick((ImageView) findViewById(R.id.go));

                }

            }
        }

        // A result for request 8940 only re-runs the search.
        if (rqs == 8940) {
            onSearchClick((ImageView) findViewById(R.id.go));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Clicking go goes through its listener to onSearchClick, so the current search runs again
        // after the configuration change.
        super.onConfigurationChanged(newConfig);
        (findViewById(R.id.go)).performClick();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied and the title feature requested before setContentView, because
        // Android requires window features to be requested before content is set.
        ThemeUtils.applyThemeWithDefault(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_rsv_res_2);

        // The banner area is visible and filled only while TrialPeriods.isPromoDue returns false.
        if (!TrialPeriods.isPromoDue(activity)) {
            findViewById(R.id.adLayoutScrn).setVisibility(View.VISIBLE);
            new AdBannerLoader().attachBanner(activity, (LinearLayout) findViewById(R.id.adLayoutScrn));
        } else {
            findViewById(R.id.adLayoutScrn).setVisibility(View.GONE);
        }

        if (null != getIntent()) {
            initialId = getIntent().getLongExtra("cid", -1);
        }

        if (null != getIntent()) {
            // The mode is read before the hint and suggestions below, because both depend on it.
            searchMode = getIntent().getIntExtra("md", 0);
        }

        settingsStore = new ConfigStore(getApplicationContext());
        settings = ConfigStore.readAll(getApplicationContext());
        database = new BackupDatabaseHelper(getApplicationContext());
        layoutManager = new LinearLayoutManager(this);

        resultList = (RecyclerView) findViewById(R.id.result);
        resultList.setLayoutManager(layoutManager);

        searchField = (AutoCompleteTextView) findViewById(R.id.search_query);
        // The hint tells the user whether to type a saved entry or free text.
        searchField.setHint((searchMode == MODE_SAVED) ? getApplicationContext().getResources().getString(R.string.hint_search_saved) : getApplicationContext().getResources().getString(R.string.hint_search_text));
        selectedId = -1;

        // Both date fields open DatePickerAct with their own view id as 'svi' and the current
        // y/m/d. The picker therefore starts on the stored date, and onActivityResult knows which
        // field to update.
        findViewById(R.id.check_in_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);

                intent.putExtra("svi", R.id.check_in_date);

                intent.putExtra("y", checkInDate.get(Calendar.YEAR));
                intent.putExtra("m", checkInDate.get(Calendar.MONTH));
                intent.putExtra("d", checkInDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, DATE_PICKER_REQUEST);
            }
        });
        findViewById(R.id.check_out_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);

                intent.putExtra("svi", R.id.check_out_date);

                intent.putExtra("y", checkOutDate.get(Calendar.YEAR));
                intent.putExtra("m", checkOutDate.get(Calendar.MONTH));
                intent.putExtra("d", checkOutDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, DATE_PICKER_REQUEST);
            }
        });

        (findViewById(R.id.go)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // onSearchClick checks the view id, so only the go view triggers a search.
                onSearchClick(view);
            }

        });


        (findViewById(R.id.share)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Share starts hidden and clear visible, and selection-mode toggles swap the two.
                // Share asks for confirmation only when the adapter has a non-empty selection;
                // shareCallback then handles the answer.
                if (resultAdapter == null) {
                    return;
                }
                if (((AppointmentAdapter) resultAdapter).getSelectedIds() == null
                        || ((AppointmentAdapter) resultAdapter).getSelectedIds().isEmpty()) {
                    return;

                } else {

                    ConfirmDialog.showConfirmDialog(view, "?", "", shareCallback, false);

                }
            }

        });
        (findViewById(R.id.share)).setVisibility(View.GONE);
        (findViewById(R.id.clear)).setVisibility(View.VISIBLE);
        (findViewById(R.id.clear)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SearchRsv_v2.this.onClearClick(view);
            }
        });

        // The fields are null on a fresh instance, so both dates are loaded from the timestamps
        // UiHelper saved. This must come before the labels below and before onStart's search,
        // which both read the dates.
        if (checkInDate == null) {
            checkInDate = Calendar.getInstance();
            checkInDate.setTimeInMillis(UiHelper.loadTimestamp(getApplicationContext(), true));
        }
        if (checkOutDate == null) {
            checkOutDate = Calendar.getInstance();
            checkOutDate.setTimeInMillis(UiHelper.loadTimestamp(getApplicationContext(), false));
        }
        TextView dateViewText = (TextView) findViewById(R.id.check_in_date);
        dateViewText.setText(TimeFormat.formatDayMonthYear(activity, checkInDate));
        dateViewText = (TextView) findViewById(R.id.check_out_date);
        dateViewText.setText(TimeFormat.formatDayMonthYear(activity, checkOutDate));
        (findViewById(R.id.filter)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup reports the chosen option to actionCallback. The last argument tells
                // it whether the screen is in text mode.
                FilterPopup filterPopup = new FilterPopup();
                filterPopup.showFilterPopup(
                        activity,
                        actionCallback,
                        checkInDate,
                        checkOutDate,
                        searchMode == MODE_TEXT
                );
            }
        });
        // Entries load in every mode, because the initialId lookup below uses them even in text
        // mode.
        loadSavedEntries();
        if (searchMode == MODE_SAVED && !savedEntries.isEmpty()) {
            int counter = 0;
            // Labels are trimmed here, so the dropdown shows them without the spaces the stored
            // labels may carry.
            suggestions = new String[savedEntries.size()];
            for (String _wutever : savedEntries.values()) {
                suggestions[counter] = _wutever.trim();
                counter++;
            }
            searchField = (AutoCompleteTextView) findViewById(R.id.search_query);
            // The adapter receives both the trimmed labels and the id map.
            suggestionAdapter = new FilterableListAdapter(this, android.R.layout.simple_dropdown_item_1line, suggestions, savedEntries);
            searchField.setAdapter((FilterableListAdapter) suggestionAdapter);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Picking a suggestion, or typing a label exactly, starts a BY_USER search at
                    // once without pressing go. Any previous task is cancelled first.
                    String query = searchField.getText().toString().trim();
                    for (Map.Entry<Long, String> _ent : savedEntries.entrySet()) {
                        if (query.equals(_ent.getValue().trim())) {
                            ThemeUtils.hideKeyboard(activity, searchField);
                            if (null != searchTask && !searchTask.isCancelled()) {
                                searchTask.cancel(true);
                            }
                            searchTask = null;
                            searchTask = new SearchTask(handler, _ent.getKey(), RecordSourceType.BY_USER);
                            searchTask.execute();
                            break;
                        }
                    }


                }
            });

        }

        // In saved mode, setting the text fires the text watcher, which starts the search for that
        // id. onStart then calls onSearchClick, which cancels that task and starts the same search
        // again.
        if (initialId != -1) {
            Iterator iter = savedEntries.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry ent = (Map.Entry) iter.next();
                if (((Long) ent.getKey()).longValue() == initialId) {
                    searchField.setText(ent.getValue().toString());
                    break;
                }
            }
        }
    }

    // Handles the filter popup's choices, and the export replayed from onActivityResult, keyed by
    // arg1. An arg1 outside these cases returns true and does nothing.
    final Handler.Callback actionCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message dismissMessage) {
            // The filter popup's subtotal options all re-run a text search on the current
            // field contents. An empty field returns false and starts nothing.
            switch (dismissMessage.arg1) {
                case R.id.customer:
                case R.id.date:
                case R.id.product:
                    // This uses BY_TEXT even in saved mode and passes the untrimmed field text.
                    String query = searchField.getText().toString();
                    if (null != query && !query.trim().isEmpty()) {
                        if (null != searchTask && !searchTask.isCancelled()) {
                            searchTask.cancel(true);
                        }
                        searchTask = new SearchTask(handler, query, RecordSourceType.BY_TEXT);
                        searchTask.execute();
                    } else {
                        return false;
                    }
                    break;
                // Toggles multi-select on the current results. Without results there is nothing to
                // toggle.
                case R.id.date_picker:
                    if (resultAdapter == null) {
                        return true;
                    }
                    ((AppointmentAdapter) resultAdapter).toggleSelectionMode();
                    // After the toggle, the toolbar shows either share or clear
                    // depending on whether the adapter now reports selection mode.
                    if (((AppointmentAdapter) resultAdapter).isSelectionMode()) {
                        (findViewById(R.id.clear)).setVisibility(View.GONE);
                        (findViewById(R.id.share)).setVisibility(View.VISIBLE);
                    } else {
                        (findViewById(R.id.clear)).setVisibility(View.VISIBLE);
                        (findViewById(R.id.share)).setVisibility(View.GONE);
                    }
                    break;
                case R.id.period_picker:
                    // Exports the current search result as an HTML file
                    String query1 = searchField.getText().toString().trim();
                    // Same id resolution as onSearchClick: in saved mode, the export runs only
                    // when the text matches a saved label.
                    long id = selectedId;
                    if (searchMode == MODE_SAVED) {
                        for (Map.Entry<Long, String> _ent : savedEntries.entrySet()) {
                            if (query1.equals(_ent.getValue().trim())) {
                                id = _ent.getKey();
                                break;
                            }
                        }
                    }
                    if (id != selectedId || searchMode == MODE_TEXT) {
                        // search text
                        String qText = searchField.getText().toString();
                        qText = (qText == null) ? "" : qText.trim();

                        String exportToHtmlFilename;
                        // In saved mode the file is named after the label with spaces turned to
                        // underscores, followed by the check-in and check-out dates as year, month
                        // and day digits: 'Anna Lee' gives 'Anna_Lee-YYYYMMDD-YYYYMMDD.html'. Text
                        // mode uses the app name in place of the label.
                        if (searchMode == MODE_SAVED) {
                            query1 = query1.replace(" ", "_");
                            exportToHtmlFilename = query1 + "-" + String.format(Locale.getDefault(), "%tY%tm%td", checkInDate, checkInDate, checkInDate)
                                    + "-" + String.format(Locale.getDefault(), "%tY%tm%td", checkOutDate, checkOutDate, checkOutDate)
                                    + ".html";
                        } else {
                            query1 = getString(R.string.app_name);
                            exportToHtmlFilename = query1 + "-" + String.format(Locale.getDefault(), "%tY%tm%td", checkInDate, checkInDate, checkInDate)
                                    + "-" + String.format(Locale.getDefault(), "%tY%tm%td", checkOutDate, checkOutDate, checkOutDate)
                                    + ".html";
                        }
                        AccountPicker accountPicker = new AccountPicker();
                        // Without an account the picker is started and nothing is exported now.
                        // The 17032 branch of onActivityResult runs this case again once an
                        // account exists.
                        if (!accountPicker.hasAccount(activity)) {
                            accountPicker.pickAccount(activity);

                        } else {
                            // Passes the resolved id (still selectedId in text mode), the date
                            // range, the theme setting, the trimmed text and the mode.
                            HtmlReportExporter.exportSearchHtml(
                                    activity,
                                    database,
                                    id,
                                    checkInDate,
                                    checkOutDate,
                                    settings.getAsString(getResources().getString(R.string.ui_theme)),
                                    exportToHtmlFilename,
                                    qText,
                                    searchMode
                            );
                        }
                    }
                    break;

            }

            return true;
        }
    };
    // Deletes the selected entries and refreshes the results
    final Handler.Callback shareCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message dismissMessage) {
            switch (dismissMessage.arg1) {
                case R.id.app_btn3:
                    // Every selected id is deleted one by one through RecordLoader, and then the
                    // search re-runs to refresh the list.
                    for (long _id : (ArrayList<Long>) ((AppointmentAdapter) resultAdapter).getSelectedIds()) {
                        RecordLoader.deleteById(_id, activity, database);
                    }
                    // onSearchClick resolves the field text again, so in saved mode the list
                    // refreshes only if the text still matches a saved label.
                    onSearchClick((ImageView) findViewById(R.id.go));
                    break;
                // Any button other than OK, such as a declined confirmation, does nothing.
                default:
                    return false;
            }

            return true;
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opening the menu shows the filter popup instead. Returning false keeps the system
        // options menu from being displayed.
        FilterPopup filterPopup = new FilterPopup();
        filterPopup.showFilterPopup(
                activity,
                actionCallback,
                checkInDate,
                checkOutDate,
                searchMode == MODE_TEXT
        );
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running search and closes the database, then sets the same 'cleared' result
        // that onClearClick returns.
        super.onDestroy();
        if (adView != null) adView.destroy();
        if (null != searchTask && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = null;
        if (database != null) database.close();
        Intent intent = new Intent();
        intent.putExtra("y", -1);
        intent.putExtra("m", -1);
        intent.putExtra("d", -1);
        intent.putExtra("to_time", "");
        setResult(RESULT_OK, intent);
    }

    // The first back press leaves selection mode and restores the clear button. Only a back press
    // outside selection mode finishes the screen, with RESULT_OK and no extras.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (resultAdapter != null && ((AppointmentAdapter) resultAdapter).isSelectionMode()) {
                    ((AppointmentAdapter) resultAdapter).toggleSelectionMode();
                    (findViewById(R.id.clear)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.share)).setVisibility(View.GONE);
                    return true;
                }
                setResult(RESULT_OK);
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pause and resume are forwarded to the ad view when one is set.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the search each time the activity becomes visible. With an empty field, or in saved
        // mode with text that matches no saved label, it starts nothing.
        onSearchClick(findViewById(R.id.go));
    }

    // Runs one query off the UI thread. The background step disables go and clear, loads the
    // appointments and installs a new adapter; onPostExecute re-enables the buttons. The
    // constructor used decides whether queryId (BY_USER) or queryText (BY_TEXT) carries the query.
    class SearchTask extends AsyncTask<Void, Integer, Integer> {
        private String queryText = "";
        private long queryId = -1;
        private Handler handler;
        RecordSourceType mode;

        public SearchTask(Handler handler, String query, RecordSourceType md) {
            // The text form resets the id to -1.
            this.queryId = -1;
            this.queryText = query;
            this.handler = handler;
            this.mode = md;
        }

        /**
         * The id form leaves queryText as the empty string.
         */
        public SearchTask(Handler handler, long id, RecordSourceType md) {
            this.queryId = id;
            this.handler = handler;
            this.mode = md;
        }

        protected void onPreExecute() {
        }

        /**
         * Called from doInBackground on the worker thread, so every view change is posted to the
         * UI handler. Returns 0 when it has no handler and also after a normal load.
         */
        protected Integer search(Void... params) {
            int rsl = 0;
            if (this.handler == null) {
                return rsl;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    (activity.findViewById(R.id.go)).setEnabled(false);
                    (activity.findViewById(R.id.clear)).setEnabled(false);

                    ThemeUtils.hideKeyboard(activity, searchField);
                }
            });
            // A short pause after the UI changes are posted. An interrupt from cancel(true) is
            // swallowed, and the query still runs.
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            long t0 = System.currentTimeMillis();
            InlineAppointmentLoader _loader = new InlineAppointmentLoader();
            // The loader gets the id or text together with the check-in and check-out range in
            // epoch milliseconds.
            final ArrayList results = _loader.queryAppointments(
                    queryId,
                    mode,
                    handler,
                    activity,
                    database,
                    settings,
                    checkInDate.getTimeInMillis(),
                    checkOutDate.getTimeInMillis(),
                    queryText
            );
            // The shared resultAdapter field is replaced here on the worker thread. The
            // RecyclerView switches to it only when the posted runnable runs on the UI thread.
            resultAdapter = new AppointmentAdapter(SearchRsv_v2.this, database, results, queryText);
            if (resultAdapter == null) {
                return 1;

            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resultList.setAdapter(resultAdapter);
                }
            });
            return rsl;
        }

        /**
         * onPostExecute already runs on the UI thread. A cancelled task gets onCancelled instead,
         * so the buttons are re-enabled by the search that replaced it.
         */
        protected void onSearchDone(Integer result) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    (activity.findViewById(R.id.go)).setEnabled(true);
                    (activity.findViewById(R.id.clear)).setEnabled(true);
                }
            });
            return;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The actual work lives in search, so doInBackground only delegates to it.
            return search(params);
        }

        protected void onPostExecute(Integer result) {
            onSearchDone(result);
        }

    }
}

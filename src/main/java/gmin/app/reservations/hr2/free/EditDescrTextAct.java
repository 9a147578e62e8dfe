/*
 * Edits two text columns of one stored page, a name and a body, identified by the row id and
 * column names that the caller passes in. onCreate reads the extras, opens the database helper and
 * wires the buttons. onStart fills both fields from the page once, saveEntry writes the trimmed
 * texts back and finishes, and onDestroy closes the helper. Loading and saving happen only when
 * the type extra equals the page string resource.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.PageQueries;
import app.data.PanelAnimator;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class EditDescrTextAct extends Activity {

    /**
     * Created in onCreate and closed in onDestroy; every PageQueries call receives it.
     */
    private BackupDatabaseHelper database;
    private long rowId;
    private String entryType;
    private String firstTextColumn;
    private String secondTextColumn;
    /**
     * Set on the first load so that later onStart calls, such as after returning to this screen,
     * do not overwrite edits in progress.
     */
    private boolean entryLoaded;

    private PanelAnimator adBanner;

    Activity activity = this;

    @Override
    protected void onStart() {
        super.onStart();

        // load entry?
        if(rowId > -1 && !entryLoaded) {
            entryLoaded = true;
            ContentValues values = null;
            // Only page entries are loaded; for any other type, both fields stay empty.
            if(entryType.equals(getResources().getString(R.string.page))) {
                values = PageQueries.loadPage(rowId, activity, database);
            }

            // load entry
            if(values != null) {
                ((EditText)findViewById(R.id.dname)).setText(values.getAsString(firstTextColumn));
                ((EditText)findViewById(R.id.detxt)).setText(values.getAsString(secondTextColumn));
            }
        }
    }

    // save entry
    private void saveEntry(View view) {
        // Carries no extras; it is used only to report a cancel when there is no row id.
        Intent resultIntent = new Intent();

        // save entry
        if(rowId > -1) {
            // get content values
            final ContentValues values = new ContentValues();

            // add all values
            values.put(firstTextColumn, ((EditText)findViewById(R.id.dname)).getText().toString().trim());
            values.put(secondTextColumn, ((EditText)findViewById(R.id.detxt)).getText().toString().trim());

            // save entry
            if(entryType.equals(getResources().getString(R.string.page))) {
                // Both texts are trimmed before the update; nothing is written for other types,
                // yet the activity still finishes.
                PageQueries.updatePage(rowId, values, activity, database);
            }
        }

        // no entry id?!
        else {
            // A missing id (-1) reports RESULT_CANCELED, while the save path sets no result of its
            // own.
            setResult(RESULT_CANCELED, resultIntent);
        }

        // just finish
        finish();
    }

    @Override
    protected void onDestroy() {
        // database close
        if(database != null) database.close();

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeWithDefault(activity);

        // start activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.description_main);
        ((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("tl"));

        // database helper
        database = new BackupDatabaseHelper(getApplicationContext());

        // id
        final Intent callingIntent = getIntent();

        // field data
        rowId = callingIntent.getLongExtra("rid", -1L);
        // The type and the two column names are read alongside "rid"; a row id of -1 turns off
        // both loading and saving.
        entryType = callingIntent.getStringExtra("tn");
        firstTextColumn = callingIntent.getStringExtra("dcn1");
        secondTextColumn = callingIntent.getStringExtra("dcn2");

        // horz line
        ((ImageView)findViewById(R.id.line)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (
                        (EditText)findViewById(R.id.detxt)).append("\n------\n");
            }
        });

        // date
        ((ImageView)findViewById(R.id.dted)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Appends the current date and time, in the device's locale formats, to the name
                // field; the dte button below does the same for the body.
                final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText)findViewById(R.id.dname)).append(" * "+dateFormat.format(new Date())+"  "+
                    timeFormat.format(new Date())+" *  ");
            }
        });

        // date
        ((ImageView)findViewById(R.id.dte)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText)findViewById(R.id.detxt)).append(" * "+dateFormat.format(new Date())+"  "+
                        timeFormat.format(new Date())+" *  ");
            }
        });

        // save
        ImageButton save = (ImageButton)findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveEntry(view);
            }
        });

        // cancel
        ImageButton cancel = (ImageButton)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaves without saving or setting a result.
                finish();
            }
        });

        adBanner = new PanelAnimator();
        adBanner.setupAnimations(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Activity that lets the user edit the closing comment of one history row, chosen by the "id"
 * extra. onCreate applies a theme according to the "md" extra, reuses the dlg_new_hist layout,
 * opens the database helper and wires the accept button. onStart fills the date, info text and
 * current comment from the row once. The accept button writes the comment back through the same
 * helper and finishes with RESULT_OK. The helper is closed in onDestroy.
 */
package gmin.app.reservations.hr2.free.history;

import app.data.BackupDatabaseHelper;
import app.data.PageDao;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

public class DlgAddHistClosingComment extends Activity {
    /**
     * Alias for this, so the methods and the anonymous listener can pass the Activity as a
     * Context.
     */
    private Activity activity = this;

    BackupDatabaseHelper dbHelper = null;
    Handler handler = null;
    /**
     * Stays -1 when the intent has no "id" extra; onCreate then cancels and finishes.
     */
    long rowId = -1;
    /**
     * A value of 0 selects the default theme; any other value, including the default of 1 when
     * "md" is absent, uses the theme from preferences.
     */
    int mode = 1;

    private void hideKeyboard() {
        // Only hides the keyboard when the focused view is an EditText; otherwise it does nothing.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void saveComment(int viewId) {
        ContentValues cvObj = new ContentValues();

        String commentStr = ((EditText) this.findViewById(R.id.edHistItemComment)).getText().toString();
        if (commentStr == null) {
            commentStr = "";
        }

        // The column key comes from a string resource, so it must match the history table's column
        // name. An empty field stores an empty string, which clears the comment.
        cvObj.put(activity.getString(R.string.Hist_ColWhyClosed), commentStr);

        // Only the closing-comment column of row rowId is written, through the helper opened in
        // onCreate.
        PageDao.update3(rowId, cvObj, activity, dbHelper);

        hideKeyboard();

        // The result tells the caller the comment was stored; leaving with Back reports no result.
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

    /**
     * Set in onStart before the first load, so later onStart calls skip loadComment.
     */
    private boolean commentLoaded = false;

    private void loadComment() {
        ContentValues rcdObj = PageDao.loadValues(rowId, activity, dbHelper);
        // No matching row: the views keep their layout defaults and the comment field stays empty.
        if (rcdObj == null) { //0 rows
            return;
        }
        String value = "";

        Calendar calObj = Calendar.getInstance();
        // The date column holds epoch milliseconds, shown as day, month and year.
        calObj.setTimeInMillis(rcdObj.getAsLong(getString(R.string.Hist_ColOnDate)));
        ((TextView) this.findViewById(R.id.txtHistItemDate)).setText(TimeFormat.formatDayMonthYear(activity, calObj));

        // The info text is shown only when it is non-null and non-empty; otherwise the view is set
        // to GONE so it takes no space.
        if (rcdObj.getAsString(activity.getString(R.string.Hist_ColRInfo)) != null && !rcdObj.getAsString(activity.getString(R.string.Hist_ColRInfo)).isEmpty()) {
            value = rcdObj.getAsString(activity.getString(R.string.Hist_ColRInfo));
        }
        if (!value.isEmpty()) {
            ((TextView) this.findViewById(R.id.txtHistItemInt)).setText(value);
        } else {
            ((TextView) this.findViewById(R.id.txtHistItemInt)).setVisibility(View.GONE);
        }

        ((EditText) this.findViewById(R.id.edHistItemComment)).setText(rcdObj.getAsString(activity.getString(R.string.Hist_ColWhyClosed)));

        // Setting the text can leave the comment field focused, so the keyboard is hidden after
        // loading.
        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "id" gives -1, which is handled after the layout is set.
        rowId = getIntent().getLongExtra("id", -1);
        mode = getIntent().getIntExtra("md", 1);

        // The theme is applied before setContentView so the layout is inflated with it.
        if (mode == 0) {
            ThemeUtils.applyThemeWithDefault(activity);
        } else {
            ThemeUtils.applyThemeFromPrefs(activity);
        }

        // Window features must be requested before content is added, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dlg_new_hist);

        // Finishing inside onCreate skips onStart, so loadComment never runs without a helper.
        if (rowId == -1) {
            this.setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        dbHelper = new BackupDatabaseHelper(getApplicationContext());
        handler = new Handler();

        // The layout is shared with another dialog, so its date-time label is hidden here and the
        // comment field gets four lines.
        findViewById(R.id.lblIntroDateTime).setVisibility(View.GONE);
        ((EditText) this.findViewById(R.id.edHistItemComment)).setMinLines(4);

        View acceptImgBtn = findViewById(R.id.ibNHOK);
        acceptImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(v.getId());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The helper is null when onCreate ended early because no id was given.
        if (this.dbHelper != null) {
            dbHelper.close();
        }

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
        // Loads once, so a comment typed before leaving the app is kept when the dialog shows again.
        if (!commentLoaded) {
            commentLoaded = true;
            loadComment();
        }
    }
}

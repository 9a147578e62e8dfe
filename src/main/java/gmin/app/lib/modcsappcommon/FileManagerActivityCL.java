/*
 * An activity that lets the user browse writable folders and return either a chosen folder path or
 * a matching file path to the caller through setResult. onCreate reads the intent extras and
 * returns early if the result key or default folder name is missing. Otherwise it sets up the
 * shared layout params, wires the OK, cancel and add-folder buttons, and then calls showDirectory.
 * showDirectory clears and rebuilds the whole list on every call, and each row stores its path in
 * its content description so that a click can call showDirectory again. currentPath is the shared
 * state that the add-folder dialog, the long-press menu callbacks and configuration changes reuse
 * to redraw the list.
 */
package gmin.app.lib.modcsappcommon;

import NetworkState.ColorRes;
import NetworkState.DimenRes;
import NetworkState.ExternalStorageChecker;
import NetworkState.FileActionMenu;
import NetworkState.IconRes;
import app.data.InputDialog;
import NetworkState.LayoutIds;
import NetworkState.StringIds;
import NetworkState.StyleIds;
import NetworkState.ScreenUtils;
import NetworkState.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManagerActivityCL extends Activity {
    /**
     * Kept so that anonymous listeners can reach the activity, because inside them `this` is the
     * listener.
     */
    Activity activity = this;
    /**
     * Set from the "thx" extra, and -1 when that extra is absent. Values below 4 select the light
     * colour resources and anything else selects the dark variants, so -1 gives the light colours.
     */
    int themeId = -1;
    /**
     * Set from the "addpn" extra. The picked path is returned under this key, and the starting
     * folder is also read from the intent under the same key in onCreate.
     */
    String resultExtraKey = null;
    /**
     * Set from the "adfdn" extra. showDirectory creates this folder under external storage, and
     * the new-folder dialog uses it as its preset text.
     */
    String defaultFolderName = null;
    int textColor = 0;

    private List fileList = null;
    private List folderList = null;
    /**
     * Used to shorten the displayed path and as the fallback start folder. For example,
     * "/mnt/sdcard/x" is shown as "/sdcard/x", and "/mnt" itself is shown as "/".
     */
    private String rootPath = "/mnt";
    private String currentPath = rootPath;
    private LinearLayout listContainer = null;
    private TextView pathView;
    /**
     * These params objects are shared by every row and separator. onCreate sets their margins and
     * gravity before the first showDirectory call.
     */
    private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams separatorParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Vertical padding given to every row icon in addRow; it is 0 unless changed elsewhere.
     */
    private int iconPadding = 0;
    // value of the "md" extra that restricts selectable files to the "sf" suffix
    public static int filterMode = 2;
    public int selectFileMode = 1;
    public int selectFolderMode = 2;

    /**
     * comparator class used to sort by path case-insensitively
     */
    public static class FileComparator implements Comparator {

        /**
         * Orders files by full path, ignoring case, so folders and files are mixed alphabetically.
         * For example, "/mnt/a" sorts before "/mnt/B" because 'a' is compared as 'b' would be and
         * comes first.
         */
        public int compare(File file1, File file2) {
            return file1.getAbsolutePath().
                    compareToIgnoreCase(file2.getAbsolutePath());
        }

        @Override
        public int compare(Object o1, Object o2) {
            // This raw-type overload forwards to the File version, so an element that is not a
            // File throws ClassCastException.
            return compare((File) o1, (File) o2);
        }
    }

    private void showDirectory(String path) {
        // currentPath is set first so that the menu callbacks, the add-folder dialog and
        // onConfigurationChanged redraw this same folder later.
        currentPath = path;
        final int screenWidth = getWindowManager().getDefaultDisplay().getWidth() - 2;
        String displayName = "" + path.replace(rootPath, "");
        if (displayName.equals("")) displayName = "/";
        fileList = new ArrayList<String>();
        folderList = new ArrayList<String>();
        File selectedFile = new File(path);
        pathView.setText(displayName);
        // Holds the full, unshortened path. finishWithResult and the file-pick click read the
        // result path back from it.
        pathView.setContentDescription(selectedFile.getPath());
        listContainer.removeAllViews();

        // page1: add the default folder entry and the "up" entry
        if (!path.equals(rootPath) || path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            final LinearLayout row = new LinearLayout(getApplicationContext());
            TextView labelTextView = new TextView(getApplicationContext());
            // Uses the external storage root when the checker reports it mounted, and otherwise
            // the first app-specific external files directory.
            String folderPath = (new ExternalStorageChecker().isMounted(this.getApplicationContext())
                    ? Environment.getExternalStorageDirectory()
                    : ContextCompat.getExternalFilesDirs(this.getApplicationContext(), null)[0]).getAbsolutePath();
            folderPath += File.separator + defaultFolderName;
            File mF = new File(folderPath);
            // The result of mkdirs is ignored. If creation fails the row still appears, and
            // opening it stops at the exists check, which leaves only the top rows.
            if (!mF.isDirectory()) {
                try {
                    mF.mkdirs();
                } catch (Exception e) {
                }
            }
            String folderName = this.getString(StringIds.defaultFolder);
            row.setContentDescription(folderPath);
            addRow(row, labelTextView, folderName, screenWidth, IconRes.folderIcon);
            // This runs after addRow, so the default folder row uses the highlight colour instead
            // of the normal item colour.
            labelTextView.setTextColor(this.textColor);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDirectory(view.getContentDescription().toString());
                }
            });
            //seperator
            TextView sepView = new TextView(getApplicationContext());
            // A translucent grey line whose height is capped by the separatorHeight dimension.
            sepView.setBackgroundColor(0x88AFAFAF);
            sepView.setMaxHeight(this.getResources().getDimensionPixelSize(DimenRes.separatorHeight));
            listContainer.addView(sepView, separatorParams);

            // The ".." row is left out when viewing the external storage root itself, so the list
            // cannot climb above it from there.
            if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                pref_new_folder_buttons:
                {
                    final LinearLayout row2 = new LinearLayout(getApplicationContext());
                    TextView labelTextView2 = new TextView(getApplicationContext());
                    // getParent returns null for a top-level path; the row then reopens the same
                    // path.
                    row2.setContentDescription(selectedFile.getParent() != null ? selectedFile.getParent() : path);
                    addRow(row2, labelTextView2, "..", screenWidth, IconRes.folderIcon);
                    row2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDirectory(view.getContentDescription().toString());
                        }
                    });
                }
            }
        }
        // For a missing path, the list keeps only the rows added above.
        if (!selectedFile.exists()) {
            return;
        }

        // page2 show : add files/folders of current path
        File[] fileArray = selectedFile.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (fileArray == null) return;
        Arrays.sort(fileArray, new FileComparator());
        for (int i = 0; i < fileArray.length; i++) {
            final File currFileVar = fileArray[i];
            if (currFileVar == null) continue;
            // Only writable folders become folder rows. Unwritable entries of any kind fall into
            // the else branch and are skipped there by the canWrite check.
            if (currFileVar.isDirectory() && currFileVar.canWrite()) {
                final LinearLayout row = new LinearLayout(getApplicationContext());
                TextView labelTextView = new TextView(getApplicationContext());
                row.setContentDescription(currFileVar.getPath());
                // A folder named "osmdroid" is shown as "osmdroid ( <label> )", where the label is
                // the mapCacheLabel string with its colons removed.
                String itemName = currFileVar.getName() != null && currFileVar.getName().equals("osmdroid")
                        ? currFileVar.getName() + " ( " + this.getString(StringIds.mapCacheLabel).replace(":", "") + " )"
                        : currFileVar.getName();
                addRow(row, labelTextView, itemName, screenWidth, IconRes.folderIcon);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDirectory(view.getContentDescription().toString());
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press opens the action menu for this folder. Its callback redraws
                        // the list when arg1 is 1, unless currentPath is null or has at most 2
                        // characters.
                        FileActionMenu.show(activity, currFileVar, new Handler.Callback() {
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 == 1) {
                                    if (currentPath == null || currentPath.length() <= 2) return false;
                                    showDirectory(currentPath);
                                }
                                return false;
                            }
                        }, themeId);
                        return false;
                    }
                });
            } else {
                // pick file
                if (currFileVar.canWrite()) {
                    // When "md" equals filterMode and "sf" is set, files whose names do not end
                    // with "sf" are hidden. For example, with ".txt", "a.txt" is listed and
                    // "a.jpg" is skipped.
                    if (getIntent().hasExtra("md") && getIntent().hasExtra("sf") &&
                            getIntent().getIntExtra("md", -1) == filterMode &&
                            !currFileVar.getName().endsWith(getIntent().getStringExtra("sf"))) {
                        continue;
                    }
                    final LinearLayout row = new LinearLayout(getApplicationContext());
                    TextView labelTextView = new TextView(getApplicationContext());
                    row.setContentDescription(currFileVar.getPath());
                    addRow(row, labelTextView, currFileVar.getName(), screenWidth, IconRes.fileIcon);
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Same menu and redraw rule as for folder rows, applied to this file.
                            FileActionMenu.show(activity, currFileVar, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 == 1) {
                                        if (currentPath == null || currentPath.length() <= 2) return false;
                                        showDirectory(currentPath);
                                    }
                                    return false;
                                }
                            }, themeId);
                            return false;
                        }
                    });
                    // A no-op click handler, which is replaced below only in filter mode. Outside
                    // filter mode, tapping a file does nothing.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

                    // pick file
                    if (getIntent().hasExtra("md") && getIntent().hasExtra("sf") &&
                            getIntent().getIntExtra("md", -1) == filterMode &&
                            currFileVar.getName().endsWith(getIntent().getStringExtra("sf"))) {
                        // Returns the shown folder path plus the file name under resultExtraKey,
                        // then finishes the activity.
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra(resultExtraKey,
                                        pathView.getContentDescription().toString() + File.separator + currFileVar.getName());
                                activity.setResult(activity.RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Appends one row to listContainer, made of an icon and then a label, using the shared params.
     * The screenWidth argument goes unread, because the label's minimum width is taken from the
     * display width directly.
     */
    private void addRow(LinearLayout row, TextView labelTextView, String content, int screenWidth, int iconId) {
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageResource(iconId);
        imageView.setPadding(0, iconPadding, 0, iconPadding);
        row.setBackgroundResource(IconRes.rowBackground);
        // The left padding is twice the base padding, and the other three sides use the base
        // padding once.
        labelTextView.setPadding(this.getResources().getDimensionPixelSize(DimenRes.padding) * 2,
                this.getResources().getDimensionPixelSize(DimenRes.padding),
                this.getResources().getDimensionPixelSize(DimenRes.padding),
                this.getResources().getDimensionPixelSize(DimenRes.padding));
        app.data.ThemeUtils.applyTextStyle(activity, labelTextView, StyleIds.listItemText);
        // Uses the same light/dark split as onCreate, with themeId below 4 meaning light. A caller
        // can still override the colour after this returns.
        labelTextView.setTextColor(this.themeId < 4 ?
                this.getResources().getColor(ColorRes.itemText) : this.getResources().getColor(ColorRes.itemTextDark));
        labelTextView.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());
        labelTextView.setText(content);
        row.addView(imageView, labelParams);
        row.addView(labelTextView, labelParams);
        listContainer.addView(row, rowParams);
    }

    /**
     * The OK button returns the path of the folder currently shown. Any other view sets result
     * code 0 (RESULT_CANCELED) with an empty intent. In both cases the activity finishes.
     */
    public boolean finishWithResult(View view) {
        if (view.getId() == ViewIds.okButton) {
            Intent intent = new Intent();
            intent.putExtra(resultExtraKey, pathView.getContentDescription().toString());
            activity.setResult(activity.RESULT_OK, intent);
        } else {
            activity.setResult(0, new Intent());
        }
        finish();
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Redraws the list so that rows take the new display width.
        showDirectory(this.currentPath);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.themeId = getIntent().getIntExtra("thx", -1);
        this.textColor = (this.themeId < 4) ? this.getResources().getColor(ColorRes.highlightText) : this.getResources().getColor(ColorRes.highlightTextDark);
        this.resultExtraKey = getIntent().getStringExtra("addpn");
        // If the result key or default folder name is missing, the activity returns before
        // setContentView, so no layout or buttons are ever set up.
        if (this.resultExtraKey == null || this.resultExtraKey.isEmpty()) return;
        this.defaultFolderName = getIntent().getStringExtra("adfdn");
        if (defaultFolderName == null || this.defaultFolderName.isEmpty()) return;
        ScreenUtils.applyTheme(activity, themeId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.fileManager);

        pathView = (TextView) findViewById(ViewIds.pathText);

        listContainer = (LinearLayout) findViewById(ViewIds.listContainer);
        // The params must be set here, before showDirectory first uses them.
        rowParams.setMargins(0, 0, 0, 0);
        rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        indentParams.setMargins(this.getResources().getDimensionPixelSize(DimenRes.padding) * 2, 0, 0, 0);
        indentParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        labelParams.setMargins(this.getResources().getDimensionPixelSize(DimenRes.padding) * 3, 0, 0, 0);
        labelParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        labelParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        separatorParams.setMargins(this.getResources().getDimensionPixelSize(DimenRes.padding),
                this.getResources().getDimensionPixelSize(DimenRes.padding),
                this.getResources().getDimensionPixelSize(DimenRes.padding),
                this.getResources().getDimensionPixelSize(DimenRes.padding));

        findViewById(ViewIds.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(v);
            }
        });

        findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(v);
            }
        });
        // Lets the caller reopen the picker at a previously returned path.
        if (getIntent().hasExtra(resultExtraKey)) {
            currentPath = getIntent().getStringExtra(resultExtraKey);
        }

        final ExternalStorageChecker storageChecker = new ExternalStorageChecker();

        View button_add = findViewById(ViewIds.addButton);
        button_add.setVisibility(View.VISIBLE);
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a current folder there is nowhere to create a new folder, so the click
                // is ignored.
                if (currentPath == null || currentPath.isEmpty()) return;
                InputDialog.showInputDialog(activity, getString(StringIds.newFolder) + " ?",
                        defaultFolderName, new Handler.Callback() {
                            public boolean handleMessage(Message msg1) {
                                // Goes ahead only when the go button was pressed and a non-empty
                                // String was entered. The name is trimmed and mkdir creates a
                                // single folder level, with failures ignored. Every path that gets
                                // this far redraws the list.
                                if (msg1.arg1 != gmin.app.reservations.hr2.free.R.id.app_btngo) return false;
                                else if (!(msg1.obj instanceof String)) return false;
                                else if (((String) msg1.obj).isEmpty()) return false;
                                else {
                                    File newFolder =
                                            new File(currentPath + java.io.File.separator + ((String) msg1.obj).trim());
                                    try {
                                        newFolder.mkdir();
                                    } catch (Exception xa) {
                                    }
                                }
                                showDirectory(currentPath);
                                return false;
                            }
                        });
            }
        });

        // Paths of 2 characters or fewer, such as "/", fall back to rootPath, as does null.
        showDirectory(currentPath == null || currentPath.length() <= 2 ? this.rootPath : this.currentPath);
    }
}

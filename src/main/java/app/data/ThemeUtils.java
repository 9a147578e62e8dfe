/*
 * Keeps one theme index, 0 to 6, under key "ati" in the "athp" preferences and turns it into
 * activity styles, a button label and a wrap-around switch that restarts the activity.
 * applyThemeFromPrefs and applyThemeWithDefault map the same index to two different style sets,
 * and only the second writes a default of 4 when the index is missing. The remaining helpers style
 * text, hide the keyboard and show message and short-lived progress dialogs, resolving colors and
 * resources from whatever theme the context currently has.
 */
package app.data;

import NetworkState.ThemedDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/**
 * Theme colors and styling - manages 7 color themes.
 */
public abstract class ThemeUtils {

    /**
     * Uses the setTextAppearance(int) overload added in API 23; the context argument is not read.
     */
    public static void applyButtonStyle(Context context, Button button, int style) {
        button.setTextAppearance(style);
    }

    public static void applyTitleStyle(Dialog dialog) {
        // The title view is absent when the dialog has no title feature, in which case nothing is
        // styled.
        if (dialog.findViewById(android.R.id.title) == null) {
            return;
        }
        ((TextView) dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.app_style95);
    }

    public static void applyTextStyle(Context context, TextView textView, int style) {
        textView.setTextAppearance(style);
    }

    /**
     * Returns 0 when the key is missing and -1 only if reading the preferences throws.
     */
    public static int getThemeIndex(Context context) {
        int result = -1;
        try {
            SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            result = prefs.getInt("ati", 0);
        } catch (Exception ignored) { }
        return result;
    }

    // Resolves a theme attribute to its resource id.
    public static int getThemeResId(Context context, int attrId) {
        // The attribute is resolved against context.getTheme(), so the answer depends on the theme
        // already set on that context, for example by applyThemeFromPrefs; an undefined attribute
        // or any exception yields 0.
        int result = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            prefs.getInt("ati", 0);

            android.content.res.Resources.Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(new int[]{attrId});
            result = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        } catch (Exception ignored) { }
        return result;
    }

    // Resolves a theme attribute to its color.
    public static int getThemeColor(Context context, int attrId) {
        int result = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            prefs.getInt("ati", 0);

            android.content.res.Resources.Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(new int[]{attrId});
            // The inner catch keeps recycle running when the value cannot be read as a color,
            // leaving result at 0.
            try {
                result = typedArray.getColor(0, 0);
            } catch (Exception ignored) { }
            typedArray.recycle();
        } catch (Exception ignored) { }
        return result;
    }

    public static void hideKeyboard(Context context, View view) {
        // The context must be an Activity or the cast throws. The keyboard is hidden only when the
        // focused view is a text field, using the window token of view, whose focus is then
        // cleared.
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() != null &&
            (activity.getCurrentFocus() instanceof EditText ||
             activity.getCurrentFocus() instanceof AutoCompleteTextView)) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    public static void applyThemeFromPrefs(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int themeIndex = prefs.getInt("ati", 0);

            int themeResId = 0;
            // A missing key maps to index 0 and app_style07; a stored index outside 0 to 6 leaves
            // themeResId at 0 and the activity's theme untouched. setTheme affects only views
            // created afterwards, so call this before setContentView.
            switch (themeIndex) {
                case 0: themeResId = R.style.app_style07; break;
                case 1: themeResId = R.style.app_style02; break;
                case 2: themeResId = R.style.app_style08; break;
                case 3: themeResId = R.style.app_style06; break;
                case 4: themeResId = R.style.app_style14; break;
                case 5: themeResId = R.style.app_style11; break;
                case 6: themeResId = R.style.app_style13; break;
            }

            if (themeResId == 0) {
                return;
            }
            activity.setTheme(themeResId);
        } catch (Exception ignored) { }
    }

    public static void applyThemeWithDefault(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int themeIndex = prefs.getInt("ati", -1);

            // On first run the index is seeded to 4 and committed, so later reads, including
            // applyThemeFromPrefs, see 4 instead of their own default 0.
            if (themeIndex == -1) {
                SharedPreferences.Editor editor = prefs.edit();
                themeIndex = 4;
                editor.putInt("ati", 4);
                editor.commit();
            }

            int themeResId = 0;
            switch (themeIndex) {
                case 0: themeResId = R.style.app_style05; break;
                case 1: themeResId = R.style.app_style01; break;
                case 2: themeResId = R.style.app_style09; break;
                case 3: themeResId = R.style.app_style04; break;
                case 4: themeResId = R.style.app_style15; break;
                case 5: themeResId = R.style.app_style12; break;
                case 6: themeResId = R.style.app_style10; break;
            }

            if (themeResId == 0) {
                return;
            }
            activity.setTheme(themeResId);
        } catch (Exception ignored) { }
    }

    public static void setThemeButtonText(Activity activity, Button button) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int themeIndex = prefs.getInt("ati", 0);

            String buttonText = null;
            // Labels follow the same index order as the style tables; an unknown index leaves the
            // button text as it was.
            switch (themeIndex) {
                case 0: buttonText = activity.getString(R.string.app_greentheme); break;
                case 1: buttonText = activity.getString(R.string.app_yellowtheme); break;
                case 2: buttonText = activity.getString(R.string.app_lightgreentheme); break;
                case 3: buttonText = activity.getString(R.string.app_oldtheme); break;
                case 4: buttonText = activity.getString(R.string.app_bluetheme); break;
                case 5: buttonText = activity.getString(R.string.app_redtheme); break;
                case 6: buttonText = activity.getString(R.string.app_creamtheme); break;
            }

            if (buttonText == null) {
                return;
            }
            button.setText(buttonText);
        } catch (Exception ignored) { }
    }

    public static void showMessageDialog(Context context, String title, String message, Handler.Callback callback) {
        final Dialog dialog = new ThemedDialog(context, R.style.app_style167);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.app_layout1e);
        dialog.findViewById(2131296560).setVisibility(View.GONE);
        dialog.setCancelable(true);

        // An empty or null title or message hides its text view instead of showing blank space.
        if (title == null || title.isEmpty()) {
            dialog.findViewById(R.id.app_txtcautiune).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.app_txtcautiune)).setText(title);
        }

        if (message == null || message.isEmpty()) {
            dialog.findViewById(R.id.app_txtprevizualizare).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.app_txtprevizualizare)).setText(message);
            dialog.findViewById(R.id.app_txtprevizualizare).setVisibility(View.VISIBLE);
        }

        dialog.findViewById(R.id.app_btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback always receives arg1 = 1 whatever the dialog content; without a
                // callback the button only dismisses.
                if (callback != null) {
                    Handler handler = new Handler(callback);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static Dialog showProgressDialog(Context context, String title) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.app_layouta);

        // findViewById returns null when the layout has no title view, and the resulting
        // NullPointerException is swallowed.
        try {
            ((TextView) dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
        } catch (Exception ignored) { }
        ThemeUtils.applyTitleStyle(dialog);

        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.app_txt)).setText(title);

        dialog.show();

        Handler handler = new Handler();
        // The dialog cancels itself after 1200 ms if still showing; the returned reference lets
        // the caller close it sooner, and the isShowing check skips a dialog that is already
        // closed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.cancel();
                    } catch (Exception ignored) { }
                }
            }
        }, 1200L);

        return dialog;
    }

    public static void cycleThemeAndRestart(final Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int themeIndex = prefs.getInt("ati", 0);

            // Wraps past the last theme: 4 becomes 5, while 6 becomes 0.
            ++themeIndex;
            if (themeIndex > 6) {
                themeIndex = 0;
            }

            editor.putInt("ati", themeIndex);
            editor.commit();
        } catch (Exception ignored) { }

        // The activity's layout must contain both ids; swapping them shows a background
        // placeholder during the 300 ms before the restart.
        activity.findViewById(R.id.app_lybbackground).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.app_lyb).setVisibility(View.GONE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finishing and relaunching the same activity class recreates it, so the new
                // instance can read the newly committed index.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                activity.startActivity(new Intent(activity, activity.getClass()));
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300L);
    }
}

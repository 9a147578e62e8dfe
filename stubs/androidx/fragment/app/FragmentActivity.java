// Stand-in for androidx.fragment FragmentActivity, only so play-services-basement can test an Activity against it (the app has none).
package androidx.fragment.app;

import android.app.Activity;

/**
 * Unlike the androidx class, this has no fragment support at all.
 */
public class FragmentActivity extends Activity {
}

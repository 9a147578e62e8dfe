package gmin.app.reservations.hr2.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as the launcher would, with Robolectric as the host, follows each
 * activity it starts, and prints what every screen shows (and writes a PNG of it under target/).
 * Run: mvn -q test -Dtest=StartApp  (surefire's default includes skip this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
  @Test
  public void start() throws Exception {
    // Grants the permissions before the first activity checks them.
    install();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Activity a = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup().get();
    // Walks screen by screen: each started activity is built from its own intent and shown in
    // turn, until none is started.
    for (int screen = 1; a != null; screen++) {
      show(a, "screen" + screen + ".png");
      // Up to 10 s for the app's own threads to start the next screen.
      Intent next = nextStarted(10_000);
      // An intent with no component names no class to build, so the walk ends there.
      if (next == null || next.getComponent() == null) break;
      System.out.println("=== starts " + next);
      // asSubclass throws if the named class is not an Activity.
      Class<? extends Activity> c =
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      a = Robolectric.buildActivity(c, next).setup().get();
    }
  }

  /** The host's part of installing the app: Android grants the normal permissions it declares. */
  static void install() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE,
        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
  }

  /** The next activity the app asked the host to start, waiting for the app's own threads. */
  static Intent nextStarted(long timeoutMs) throws InterruptedException {
    // Polls the whole application, so a start from any activity is found: idle the main looper,
    // check, then sleep 50 ms so background threads can post. Returns null once the time is up.
    long end = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (i != null) return i;
      Thread.sleep(50);
    }
    return null;
  }

  static void show(Activity a, String png) throws Exception {
    System.out.println("=== " + a.getClass().getName());
    View root = a.getWindow().getDecorView();
    dump(root, "");
    // createBitmap throws for a zero size, which a view not yet laid out has, hence at least 1 ×
    // 1.
    Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    // Relative to the working directory; the target folder must exist or the stream cannot be
    // opened.
    File f = new File("target", png);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("=== screenshot: " + f.getAbsolutePath());
  }

  static void dump(View v, String indent) {
    // A hidden or gone view is skipped with its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    String id = "";
    if (v.getId() != View.NO_ID) {
      try {
        id = " @" + v.getResources().getResourceEntryName(v.getId());
      } catch (Resources.NotFoundException e) {
        // Ids made at runtime have no resource entry, so they are printed in hex.
        id = " #" + Integer.toHexString(v.getId());
      }
    }
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    // Only text views and views with an id are printed, but every child is walked.
    if (v instanceof TextView || !id.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + id + text);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
    }
  }
}

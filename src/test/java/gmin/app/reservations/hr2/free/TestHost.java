package gmin.app.reservations.hr2.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;

/** What the tests share: the host's part of installing and starting the app. */
public class TestHost {

  /** Installs the app and runs its first start (which sets up the database); returns the main screen's intent. */
  public static Intent firstStart() throws Exception {
    StartApp.install();
    // setup() takes the activity through create, start and resume, so the first start has run
    // before the started intent is read.
    Robolectric.buildActivity(CsAppStartActivity.class).setup();
    return StartApp.nextStarted(10_000);
  }

  /** Runs what the app posted to the main thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}

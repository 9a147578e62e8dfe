/*
 * Checks that the app's first start finishes: the start screen shows a version, opens the main
 * screen and leaves the expected tables and settings in the database. The first test drives the
 * start screen itself and then reads the table list from SQLite. The second runs under a
 * bare-language locale and checks the currency setting.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;
import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: the first start shows the version, sets up the database and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

  @Test
  public void firstStartCreatesTablesAndOpensMainScreen() throws Exception {
    StartApp.install();
    CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
    assertTrue(((TextView) start.findViewById(R.id.app_version_text)).getText().toString().startsWith("v"));

    // nextStarted waits up to the given bound for an activity start and gives null if none came,
    // which the assertion message reports.
    Intent next = StartApp.nextStarted(10_000);
    assertNotNull("the start screen opens the main screen", next);
    assertEquals(CsAppMl21Activity.class.getName(), next.getComponent().getClassName());

    Context c = RuntimeEnvironment.getApplication();
    SQLiteDatabase db = new BackupDatabaseHelper(c).getReadableDatabase();
    Set<String> tables = new HashSet<>();
    // sqlite_master lists the file's schema objects; type='table' leaves out indexes, views and
    // triggers.
    try (Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
      while (cur.moveToNext()) tables.add(cur.getString(0));
    }
    // Names come from string resources, so renaming a table in resources keeps this check in step.
    int[] expected = {R.string.db_table_configuration, R.string.db_table_customers, R.string.db_table_absences,
        R.string.table_dbchg, R.string.table_reminders, R.string.table_updates, R.string.table_last_location,
        R.string.db_table, R.string.servant_table, R.string.TableEntries};
    // On failure the message shows the missing name next to the whole set found.
    for (int id : expected)
      assertTrue(c.getString(id) + " in " + tables, tables.contains(c.getString(id)));
  }

  /**
   * The "en" qualifier gives a locale with a language and no country.
   */
  @Test
  @Config(qualifiers = "en")
  public void firstStartOnALanguageWithoutCountryOpensMainScreen() throws Exception {
    Intent next = TestHost.firstStart();
    assertNotNull("the start screen opens the main screen", next);
    Context c = RuntimeEnvironment.getApplication();
    // The stored currency must equal the resource default.
    assertEquals(c.getString(R.string.default_currency_def), ConfigStore.lookupValue(c, c.getString(R.string.db_config_currency)));
  }
}

/*
 * Robolectric tests for the purchase screen, the unlock checks in TrialPeriods and the ad banner
 * on the app's screens. openPurchases starts the app with TestHost, clicks the settings' activate
 * button, and opens PurchaseProdAct with the very intent that click started. Tests that expect
 * product rows call online() before that; without it the screen reports no internet. Purchases and
 * config end up in the package-named SharedPreferences of the application context c, which the
 * TrialPeriods checks read.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import app.data.RemoteConfigLoader;
import app.data.TrialPeriods;
import com.android.billingclient.api.BillingClient;
import gmin.app.reservations.hr2.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2.free.tdl.CreateTaskActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs: the purchase screen and the checks it feeds, the ad banner and interstitial. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAdsScreensJobTest {
  /**
   * Order matters: the first test compares the row names to this list exactly, and row index 1 is
   * taken to be adb.180.
   */
  static final List<String> PRODUCTS = Arrays.asList("adb.100", "adb.180", "webcal.100", "webcal.180", "ntbcp.180");
  final Context c = RuntimeEnvironment.getApplication();

  /** Every text shown under v, in order. */
  static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    // isShown also checks every ancestor's visibility, so a hidden container yields an empty list.
    // ImageButtons are not TextViews and add nothing, so in a product row index 0 is the name and
    // index 1 the price or status line.
    if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    return out;
  }

  /** The host's part: the device has an internet connection. */
  static void online() {
    // Gives the active network the INTERNET capability; without this the purchase screen shows
    // no_internet_msg0 and adds no rows.
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
    shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
  }

  /** Opens the purchase screen with the intent the settings' reg_activate sends, and lets billing answer. */
  PurchaseProdAct openPurchases() throws Exception {
    TestHost.firstStart();
    AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
    settings.findViewById(R.id.reg_activate).performClick();
    // Reusing the started intent means the purchase screen gets exactly the extras the settings
    // button put in it.
    Intent i = shadowOf(settings).getNextStartedActivity();
    assertEquals(PurchaseProdAct.class.getName(), i.getComponent().getClassName());
    PurchaseProdAct p = Robolectric.buildActivity(PurchaseProdAct.class, i).setup().get();
    // Lets the billing callbacks posted to the loopers run, so the rows exist before the caller
    // reads them.
    TestHost.idle();
    return p;
  }

  /**
   * All five flags must be false: nothing bought, or everything expired.
   */
  void assertLocked() {
    assertFalse(TrialPeriods.isAdbActive(c));
    assertFalse(TrialPeriods.isPurchased(c));
    assertFalse(TrialPeriods.isNtbcpActive(c));
    assertFalse(TrialPeriods.isFeatureUnlocked(c));
    assertFalse(TrialPeriods.isWebcalActive(c));
  }

  @Test
  public void purchaseScreenListsUnpaidProductsAndNoPurchaseCompletes() throws Exception {
    online();
    PurchaseProdAct p = openPurchases();
    ViewGroup rows = p.findViewById(R.id.subspurchasedproductspp_id);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) {
      List<String> row = texts(rows.getChildAt(i));
      shown.add(row.get(0));
      // An unbought product shows the lp string plus two spaces. A bought one shows purchasedpp,
      // two spaces and its expiry.
      assertEquals(c.getString(R.string.lp) + "  ", row.get(1));   // the price line: not bought
      // Child 1 of each row is the buy button.
      ImageButton buy = (ImageButton) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
      assertTrue(buy.isEnabled());
      // No purchase completes from this click, which is why assertLocked still holds after the
      // loop.
      buy.performClick();                                             // the payment sheet can't run here
    }
    assertEquals(PRODUCTS, shown);
    TestHost.idle();
    assertLocked();
    // Remote config's defaults (install_reference 1) keep the promo off: ads are due.
    new RemoteConfigLoader().fetchConfig(p, null);
    TestHost.idle();
    // No purchase and default config give false here. After the adb.180 purchase in the next test,
    // it becomes true.
    assertFalse(TrialPeriods.isPromoDue(c));
  }

  @Test
  public void offlineThePurchaseScreenSaysSoAndListsNothing() throws Exception {
    PurchaseProdAct p = openPurchases();
    assertEquals(c.getString(R.string.no_internet_msg0), ((TextView) p.findViewById(R.id.substrpp_id)).getText().toString());
    assertEquals(0, ((ViewGroup) p.findViewById(R.id.subspurchasedproductspp_id)).getChildCount());
  }

  @Test
  public void aPurchaseShowsItsExpiryAndUnlocksOnlyItsFeature() throws Exception {
    online();
    // One day ago: 86_400_000 ms is 24 h.
    long bought = System.currentTimeMillis() - 86_400_000L;
    BillingClient.addPurchaseForTest(c, "adb.180", bought);     // the stand-in's test-only purchase
    PurchaseProdAct p = openPurchases();
    // Index 1 is adb.180 because of the PRODUCTS order.
    ViewGroup row = (ViewGroup) ((ViewGroup) p.findViewById(R.id.subspurchasedproductspp_id)).getChildAt(1);
    assertEquals(Arrays.asList("adb.180",
        c.getString(R.string.purchasedpp) + "  " + TrialPeriods.formatExpiry(c, "adb.180", bought)), texts(row));
    // Without this check, the comparison above could pass with an empty expiry, leaving just
    // "purchasedpp  ".
    assertFalse(TrialPeriods.formatExpiry(c, "adb.180", bought).isEmpty());
    // Once bought, the row's buy button is disabled.
    assertFalse(row.getChildAt(1).isEnabled());
    assertTrue(TrialPeriods.isAdbActive(c));
    assertTrue(TrialPeriods.isPromoDue(c));
    assertFalse(TrialPeriods.isNtbcpActive(c));
    assertFalse(TrialPeriods.isWebcalActive(c));
    // With ad removal bought, an editor shows no banner.
    CreateTaskActivity t = Robolectric.buildActivity(CreateTaskActivity.class, new Intent(c, CreateTaskActivity.class))
        .setup().get();
    assertEquals(View.GONE, t.findViewById(R.id.abcontainer).getVisibility());
  }

  @Test
  public void expiredPurchasesUnlockNothing() {
    TrialPeriods tp = new TrialPeriods();
    long now = System.currentTimeMillis();
    // The adb.100 boundary lies between 100 and 102 days: bought 102 days ago it is expired,
    // bought 100 days ago it is not.
    assertTrue(tp.isExpired("adb.100", now - 102 * 86_400_000L));
    assertFalse(tp.isExpired("adb.100", now - 100 * 86_400_000L));
    // An empty or unknown product id always counts as expired.
    assertTrue(tp.isExpired("", now));
    assertTrue(tp.isExpired("unknown", now - 1));
    // For an expired purchase (ntbcp.180, 184 days old) the expiry text is empty.
    assertEquals("", TrialPeriods.formatExpiry(c, "ntbcp.180", now - 184 * 86_400_000L));
    // Writes purchase times straight under the product keys, as stored purchases, to check that
    // expired ones unlock nothing.
    c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).edit()
        .putLong("ntbcp.180", now - 184 * 86_400_000L).putLong("webcal.100", now - 101 * 86_400_000L).commit();
    assertLocked();
  }

  void assertBanner(Class<? extends Activity> screen, Intent i, int container) {
    Activity a = Robolectric.buildActivity(screen, i).setup().get();
    // The container's only shown text must be "Ad". The screen's simple name is the failure
    // message, so the failing screen is named.
    assertEquals(screen.getSimpleName(), Arrays.asList("Ad"), texts(a.findViewById(container)));
  }

  @Test
  public void unpaidTheMainScreenEditorsAndSearchesShowTheBanner() throws Exception {
    Intent mainIntent = TestHost.firstStart();
    CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, mainIntent).setup().get();
    TestHost.idle();
    // With nothing bought, the main screen's ad_place shows the banner.
    assertEquals(Arrays.asList("Ad"), texts(main.findViewById(R.id.ad_place)));
    // The main screen's resume stored remote config's defaults (res/xml/firebase_remote_config_defaults.xml).
    android.content.SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    assertEquals("en", prefs.getString(c.getString(R.string.preference_enabled_languages), null));
    // Defaults stored by the main screen; getLong returns -1 if nothing was stored.
    assertEquals(1, prefs.getLong(c.getString(R.string.preference_install_reference), -1));
    assertFalse("adb_start = adb_end = 0: outside the window", new RemoteConfigLoader().isWithinWindow(c));

    // user_db_id -1 opens the customer editor without an existing customer.
    assertBanner(CreateUserActivity.class, new Intent(c, CreateUserActivity.class).putExtra("user_db_id", -1),
        R.id.lib_banner_container);
    assertBanner(CreateTaskActivity.class, new Intent(c, CreateTaskActivity.class), R.id.abcontainer);
    assertBanner(SearchRsv_v2.class, new Intent(c, SearchRsv_v2.class)
        .putExtra("md", SearchReservationActivity.textSearchMode), R.id.adLayoutScrn);
    assertBanner(SearchResourceRsv_v2.class, new Intent(c, SearchResourceRsv_v2.class).putExtra("m", 1),
        R.id.vw_adParent);
    assertBanner(SearchReservationActivity.class, new Intent(c, SearchReservationActivity.class), R.id.adView);
    assertBanner(SearchServiceReservationActivity.class, new Intent(c, SearchServiceReservationActivity.class),
        R.id.ad_view);
    // The editor needs a date and time. These particular values are fixed only so the screen can
    // build.
    assertBanner(AddAppointmentActivity.class, new Intent(c, AddAppointmentActivity.class).putExtra("year", 2024)
        .putExtra("month", 5).putExtra("day", 14).putExtra("hour", 10).putExtra("minute", 0), R.id.adViewContainer);
  }
}

/*
 * Puts a banner ad into a given LinearLayout. The banner is sized to the full screen width in dp.
 * Each of the three public methods initializes the Mobile Ads SDK, clears the container, adds a
 * new AdView and sets its ad unit, then calls loadAd. They pass null, FALSE or TRUE, and loadAd
 * uses that value to choose between a normal request and a collapsible request built by AdConfig.
 * The initialization listener does nothing, and loading starts right after initialize without
 * waiting for it to complete.
 */
package app.data;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Handles loading and configuring a banner ad in an Activity layout container.
 */
public class AdBannerLoader {

  /**
   * Converts the screen width from pixels to dp, truncating toward zero. For example, 1080 px at
   * density 2.75 gives 392.7, so 392 dp. It then asks for an anchored adaptive banner size for the
   * current orientation at that width.
   */
  private AdSize computeAdSize(Activity ctx) {

    // Determine the screen width to use for the ad width.
    Display display = ctx.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    int adWidth = (int) (widthPixels / density);
    //ad size matching the screen width in dp
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth);
  }

  /**
   * The size must be set on the AdView before loadAd is called. A null isCollapsible gives a plain
   * banner request; any non-null value is unboxed and passed to createCollapsibleBannerAd.
   */
  private void loadAd(Activity activity, AdView adView, Boolean isCollapsible) {
    AdConfig adRequest = new AdConfig();
    adView.setAdSize(this.computeAdSize(activity));

    //normal banner when no collapsible setting is given
    adView.loadAd(isCollapsible == null ? adRequest.createBannerAd(activity)
        : adRequest.createCollapsibleBannerAd(activity, isCollapsible.booleanValue()));
  }

  public void attachBanner(Activity activity, LinearLayout container) {

     // Called on every attach. The completion status is ignored.
     MobileAds.initialize(activity, new OnInitializationCompleteListener() {
              @Override
              public void onInitializationComplete(InitializationStatus ss) {
              }
          });
     // Clearing first means repeated calls leave exactly one banner in the container, not a
     // growing stack.
     container.removeAllViews();

    AdView adView = new AdView(activity);
    container.addView(adView);

    // The ad unit id has to be set before loadAd, which runs on the next line through
    // loadAd(activity, adView, null).
    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
     loadAd(activity, adView, null);
  }

  /**
   * Same steps as attachBanner, but requests a collapsible banner with the flag set to false.
   */
  public void attachNonPersonalizedBanner(Activity activity, LinearLayout container) {

    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus ss) {
      }
    });
    container.removeAllViews();

    AdView adView = new AdView(activity);
    container.addView(adView);

    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    loadAd(activity, adView, Boolean.FALSE);
  }

  /**
   * Same steps as attachBanner, but requests a collapsible banner with the flag set to true.
   */
  public void attachPersonalizedBanner(Activity activity, LinearLayout container) {

    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus ss) {
      }
    });
    container.removeAllViews();

    AdView adView = new AdView(activity);
    container.addView(adView);

    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    loadAd(activity,  adView, Boolean.TRUE);
  }


}//AdBannerLoader

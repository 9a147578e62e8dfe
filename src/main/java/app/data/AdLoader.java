/*
 * Loads a banner and an interstitial ad, and later shows the interstitial, finishing the activity
 * once it is closed. A caller builds the loader with an activity, a handler and optionally an
 * AdView, then runs it; doInBackground posts the real work to the handler. That work initializes
 * Mobile Ads, applies NetworkState.ActivitySetup, loads the banner if an AdView was given, and
 * loads an interstitial when AdConfig yields a request and the stored brstG value is non-zero. The
 * load callback stores the ad in interstitialAd and getState reads it. resume and pause flip
 * adVisible, and resume also fetches remote config whose reply arrives through messageCallback.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.hr2.free.R;

/**
 * Raw AsyncTask whose background step only posts a runnable, so all ad calls run on the thread the
 * supplied handler is bound to, not on the worker thread.
 */
public class AdLoader extends AsyncTask {
	  Activity activity;
	  Handler handler;
	  
	  private AdView adView;
	  /**
	   * Non-null only between a successful interstitial load and the moment it is shown or fails
	   * to load; getState treats null as nothing to show.
	   */
	  private InterstitialAd interstitialAd;
	  
	  LinearLayout adLayoutTop = null;
	  LinearLayout adLayoutBottom = null;
	  
	  final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	  private boolean loaded = false;
	  /**
	   * Set true by resume, false by pause, and otherwise by messageCallback from the remote
	   * config reply.
	   */
	  private boolean adVisible = true;
	  
	 /**
	  * arg1 of 0 clears adVisible and 1 sets it; any other arg1 leaves it unchanged. Returning
	  * false lets the Handler also run its own handleMessage.
	  */
	 Handler.Callback messageCallback = new Handler.Callback() {
	   @Override
	   public boolean handleMessage(Message msg) {
			if (msg == null)
				return false;
			if (msg.arg1==0) {
				adVisible = false;
			}
			else if (msg.arg1==1) {
				adVisible = true;
			}
	        boolean goAd = adVisible;
	        return false;
	   } 
	  };
	  
	  /**
	   * Without an AdView the banner branch in doInBackground is skipped and only the interstitial
	   * is attempted. The findViewById lookups return null unless the activity's layout is already
	   * set.
	   */
	  public AdLoader(Activity activity, Handler handler) {
		    this.activity = activity;
		    this.adView = null;
		    this.interstitialAd = null;
		    this.handler = handler;
		    adLayoutTop = (LinearLayout) activity.findViewById(R.id.adLayoutTop);
		    adLayoutBottom = (LinearLayout) activity.findViewById(R.id.adLayoutBottom);
		 }

	  /**
	   * Same as the other constructor, but the given AdView gets a listener and a banner request
	   * when the task runs.
	   */
	  public AdLoader(Activity activity, Handler handler, AdView adView) {
		    this.activity = activity;
		    this.adView = adView;
		    this.interstitialAd = null;
		    this.handler = handler;
		    adLayoutTop = (LinearLayout) activity.findViewById(R.id.adLayoutTop);
		    adLayoutBottom = (LinearLayout) activity.findViewById(R.id.adLayoutBottom);
		 }

	  @Override
	  protected void onPreExecute() {
	   
	  }

	  /**
	   * Returns 1 as soon as the runnable is posted, so the result says nothing about whether any
	   * ad loaded; loads finish later through callbacks.
	   */
	  @Override
	  protected Integer doInBackground(Object... params) {
	    handler.post(new Runnable() {
	      @Override
	      public void run() {
			  // Initialization is started on every run and its completion listener does nothing,
			  // so the loads below do not wait for it.
			  MobileAds.initialize(activity, new OnInitializationCompleteListener() {
				   @Override
				   public void onInitializationComplete(InitializationStatus initializationStatus) {
				   }
			  });
			  // createBannerAd may return null; both the banner and interstitial loads are guarded
			  // against that.
			  AdConfig factory = new AdConfig();
			  NetworkState.ActivitySetup.apply(activity);
				  if (adView != null) {
					  adView.setAdListener(new AdListener() {
						  @Override
						  public void onAdClicked() {
							  super.onAdClicked();
						  }

						  @Override
						  public void onAdFailedToLoad(LoadAdError adError) {  
							  super.onAdFailedToLoad(adError);
						  }

						  @Override
						  protected void finalize() throws Throwable {
							  super.finalize();
						  }

						  @Override
						  public void onAdLoaded() {
							  super.onAdLoaded();
						  }

						  @Override
						  public void onAdOpened() {
							  super.onAdOpened();
						  }
					  });
					  // The banner gets its own request from AdConfig; if it is null the AdView
					  // keeps its listener but loads nothing.
					  AdRequest adRequest = factory.createBannerAd(activity);
					  if (adRequest != null) {
						  adView.loadAd(adRequest);
					  }
				  }
				  // Only the interstitial setup is inside this try, so an exception here is
				  // swallowed and leaves the banner load already issued.
				  try {
					  AdRequest adr = factory.createBannerAd(activity);
					  // Preferences file named after the package; a missing brstG key reads as 0,
					  // which blocks the interstitial here and in getState.
					  SharedPreferences countOfInst = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
					  if (adr != null &&  countOfInst.getLong(activity.getString(R.string.brstG), 0) != 0) {
						     InterstitialAd.load(activity, adUnitId, adr, new InterstitialAdLoadCallback() {
					            @Override
					             public void onAdFailedToLoad(LoadAdError loadAdError) {
					            	interstitialAd = null;
					             }

					            @Override
					            public void onAdLoaded(Object interstitialAd) {
					            	onAdLoaded((InterstitialAd) interstitialAd);
					            }
					            
					            public void onAdLoaded(InterstitialAd interstitialAd) {
					            	AdLoader.this.interstitialAd = interstitialAd;
					            	// Full-screen callbacks: onAdDismissedFullScreenContent()
					            	// finishes the activity 600 ms after it is called, and
					            	// onAdShowedFullScreenContent() clears the reference so the
					            	// ad is not reused.
					            	AdLoader.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					                    @Override
					                    public void onAdDismissedFullScreenContent() {
					                    	if (activity != null) {
					                    	try {
					      			             // The finish is delayed by 600 ms through the same
					      			             // handler; any exception while posting is ignored
					      			             // and the activity stays open.
					      			             handler.postDelayed(new Runnable() {
					          			              public void run() {
					          			            	activity.finish();
					          			              }
					          			            }, 600);
					                    	}catch(Exception e) {
					                    		
					                    	}
					                    	}
					                    }

					                    @Override
					                    public void onAdFailedToShowFullScreenContent(AdError adError) { 
					                    }

					                    @Override
					                    public void onAdShowedFullScreenContent() { 
					                    	AdLoader.this.interstitialAd = null;
					                    }
					            	});
					            }
						     });
					   }
				  } catch(Exception e) {}
	      }});
	    return 1;
	  }

	  /**
	   * adVisible is set before the fetch, so until the config reply arrives the flag reads true.
	   */
	  public void resume() {
		 adVisible = true;
		 RemoteConfigLoader cfg = new RemoteConfigLoader();
		 cfg.fetchConfig(activity, messageCallback);
	  }
	  
	  public void pause() {
		  adVisible = false;
	  }
	  
	  /**
	   * Shows the interstitial if one is loaded. Returns 0 when it was shown (its close finishes
	   * the activity) and 1 when it was not loaded, the activity is gone, the brstG value is 0, or
	   * showing threw.
	   */
	  public int getState(){
		// Both the stored ad and the activity must be present; otherwise 1 is returned without
		// touching preferences.
		if (interstitialAd != null  && activity != null) {
			try {
			SharedPreferences countOfInst = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			if (countOfInst.getLong(activity.getString(R.string.brstG), 0) != 0) {
				
			interstitialAd.show(activity);
			return 0;
			}
			}catch(Exception e) {
				
			}
		}
		return 1;
	  }
}

/*
 * Shows the in-app products on sale, marks those bought and not yet expired, and starts the
 * purchase flow for the rest. onCreate builds the billing client and connects. When setup
 * succeeds, queryProducts fetches the product details and then the purchase history, passes each
 * history record to handlePurchase, and sends a local broadcast whose receiver calls showProducts,
 * which posts one addProductRow per product to the UI thread. The two static lists and their
 * loaded flags carry data between these callbacks and the receiver. A five-second countdown
 * started in onCreate and cancelled by showProducts reloads the page if the products have not been
 * shown by then.
 */
package gmin.app.reservations.hr2.free;

import app.data.ThemeUtils;
import app.data.TrialPeriods;
import app.backup.NetworkChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurchaseProdAct extends Activity{

/**
 * Built in onCreate; handlePurchase returns early while it is null, and onResume only queries
 * through it once it is set.
 */
private BillingClient billingClient;

/**
 * Created in onCreate on the main thread, so runnables posted from billing callbacks update views
 * on that thread.
 */
private Handler handler;
private BroadcastReceiver refreshReceiver;
private IntentFilter receiverFilter;
private LocalBroadcastManager localBroadcastManager;
private CountDownTimer countdownTimer;
private int nextViewId = 2018;        // Ids of the added buy buttons count up from here
/**
 * Set to the start time by startCountdown and reset to 0 by showProducts; onFinish reloads only
 * while it is nonzero.
 */
private long countdownStart = 0;      // Used to detect an in-progress countdown

/**
 * Static so showProducts, run by the broadcast receiver, can read what the billing callbacks
 * stored; each callback replaces its list with the returned one, or with an empty list on null.
 */
private static List skuDetailsList;
private static List purchaseHistoryList;
/**
 * Both reset to false at the start of queryProducts; the refresh broadcast is sent only after the
 * history callback finds the details flag already set.
 */
private static boolean skuDetailsLoaded;
private static boolean purchaseHistoryLoaded;

@Override
protected void onCreate(Bundle savedInstanceState){
  super.onCreate(savedInstanceState);
  
  // The theme and the no-title feature are applied before setContentView, as the window needs them
  // before the layout is inflated.
  ThemeUtils.applyThemeWithDefault(this);
  
	requestWindowFeature(Window.FEATURE_NO_TITLE);

  setContentView(R.layout.purchase_prod_layout);
  
  handler = new Handler();


	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	// The action is the package name plus ".pu", and notifyRefresh sends the same action, so the
	// two strings must stay in step.
	receiverFilter = new IntentFilter(getPackageName() + ".pu");
	refreshReceiver = new BroadcastReceiver(){
	@Override
	public void onReceive(Context context, Intent intent){
		showProducts();
	}};
	// Registered here and unregistered in onDestroy, so showProducts only runs while this instance
	// exists.
	localBroadcastManager.registerReceiver(refreshReceiver, receiverFilter);


  // Cancel button
  findViewById(R.id.cancelpp_btn_id).setOnClickListener(new View.OnClickListener(){
  public void onClick(View v){ 
    // Reload this page by opening a new instance, then finishing this one
    new Handler().postDelayed(new Runnable() {
    public void run() {
      setResult(RESULT_OK);
      finish();
  		Intent intent = new Intent(PurchaseProdAct.this, PurchaseProdAct.this.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("rst", (int)1);   // New instance of this page
			startActivity(intent);
			overridePendingTransition(0,0);
    }
    }, 300);
    return;
  }});
       
  // OK button
  findViewById(R.id.close_btn_id).setOnClickListener(new View.OnClickListener(){
  public void onClick(View v){ 
    finish();
    return;
  }});

	// When the user makes a purchase, purchasesListener will be invoked.
	billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();

	// Establish a connection to Google Play 
	billingClient.startConnection(billingStateListener);

  // The response is ignored because the listener body is empty.
  billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener(){
  @Override
  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
  }});
  
  // Reload the page after a delay unless the products have been shown
  startCountdown();
}


@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent imageReturnedIntent){
	super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
}


// Invoked when purchases have been updated, e.g. a purchase has been completed
  private final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener(){
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
    // Only an OK result with a non-null list is handled; each sku of each purchase goes to
    // handlePurchase on its own, so a purchase holding two skus leads to two consume calls with
    // one token.
    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
      for(Purchase purchase : purchases){
        for(String purchaseSku : purchase.getSkus()){
          handlePurchase(purchase.getPurchaseToken(), purchaseSku, purchase.getPurchaseTime());
        }
      }
      // Queries again so the products list is refreshed
      queryProducts();
    }else{
      // Any other response code, a user cancel included, is read and nothing more is done.
      billingResult.getResponseCode();
    }
}
}

  ;  // End of PurchasesUpdatedListener
  
  /**
   * Products are queried only after setup reports OK; a disconnect leaves the client as it is.
   */
  private final BillingClientStateListener billingStateListener = new BillingClientStateListener(){
  @Override
  public void onBillingSetupFinished(BillingResult billingResult){
    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
        queryProducts();
    }
  }
  @Override
  public void onBillingServiceDisconnected(){
  }
  };  // End of BillingClientStateListener

  
  
  /**
   * Synchronized on the activity, like the other product methods, but the lock only covers
   * building and issuing the consume call, not its later callback. The time is saved only when the
   * consume reports OK and the sku is non-empty and not expired, so a failed consume saves
   * nothing.
   */
  synchronized void handlePurchase(String purchaseToken, String purchaseSku, long purchaseTime){
    if(billingClient == null){return;}

    // Consumes the purchase, then saves the purchase time of a valid sku that hasn't expired
    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(); 
    ConsumeResponseListener listener = new ConsumeResponseListener(){
	 @Override
	  public void onConsumeResponse(BillingResult billingResult, String outToken){
		  if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
          TrialPeriods tp = new TrialPeriods();
          if(purchaseSku != null && !purchaseSku.isEmpty() && !tp.isExpired(purchaseSku, purchaseTime)){
          savePurchaseTime(purchaseSku, purchaseTime);
          }
      }
	 }
     };   // End of ConsumeResponseListener
  
	 billingClient.consumeAsync(consumeParams, listener);
}   // End of handlePurchase method



@Override
protected void onStart(){
  super.onStart();
}


@Override
protected void onResume(){
  super.onResume();

  // The purchases query result is ignored; the rest of the method only updates the no-internet
  // text.
  if(billingClient != null){
  billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener(){
	  @Override
	  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
    }});
  }
  
  // Status 0: no internet connection
  if(!new NetworkChecker().isOnline(this)){
    ((TextView)findViewById(R.id.substrpp_id)).setText(getString(R.string.no_internet_msg0));
    ((TextView)findViewById(R.id.substrpp_id)).setVisibility(View.VISIBLE);
    // Hides the products box while offline; queryProducts makes it visible again once it finds a
    // connection.
    findViewById(R.id.subsproductspp_id).setVisibility(View.GONE);
  }else{
    ((TextView)findViewById(R.id.substrpp_id)).setText("");
    ((TextView)findViewById(R.id.substrpp_id)).setVisibility(View.GONE);
  }
}


@Override
protected void onPause(){
  super.onPause();
}

/**
 * onStart does not restart the timer, so after a stop no automatic reload happens.
 */
@Override
protected void onStop(){
  super.onStop();

  // Stop the countdown timer
  if(countdownTimer != null){
  try{ countdownTimer.cancel(); }
  catch(Exception e){}
  }
}


@Override
protected void onDestroy(){
  super.onDestroy();
  
  if(countdownTimer != null){
  try{ countdownTimer.cancel(); }
  catch(Exception e){}
  }
  
  // Unregistering stops a late refresh broadcast from calling showProducts after the activity is
  // destroyed.
  if(refreshReceiver != null){
  try{ localBroadcastManager.unregisterReceiver(refreshReceiver); }
  catch(Exception e){}
  }
}


/**
 * Ticks once a second for 5000 ms, but only onFinish acts.
 */
private void startCountdown(){
  countdownStart = System.currentTimeMillis();
    // Reload this page after 5 seconds by clicking the cancel button
    countdownTimer = new CountDownTimer(5000, 1000){
    public void onTick(long millisUntilFinished){}
    public void onFinish(){
      // A zero value means showProducts has already run, so the page is left as it is.
      if(countdownStart != 0){
      (PurchaseProdAct.this.findViewById(R.id.cancelpp_btn_id)).callOnClick();
      }
      return;
    }
  }.start();
  
  return;
}


/**
 * Called from billing callbacks, so every view change is posted to handler. When offline, it shows
 * the no-internet text and returns, leaving the spinner visible and the lists and flags untouched.
 * When online, it resets the flags, clears the lists and requests details for every key from
 * TrialPeriods.getAllKeys. The history query is issued inside the details callback, so
 * skuDetailsLoaded is already true when the history callback checks it.
 */
private synchronized void queryProducts(){
  // GUI related stuff must be done on the GUI thread
  handler.post(new Runnable(){
  public void run(){
    ((LinearLayout)PurchaseProdAct.this.findViewById(R.id.subspurchasedproductspp_id)).removeAllViews();
    PurchaseProdAct.this.findViewById(R.id.subsprogresspp_id).setVisibility(View.VISIBLE);
  }});
	
  // Can't get products from google if not connected to internet
  if(!new NetworkChecker().isOnline(this)){
    handler.post(new Runnable(){
    public void run(){
      ((TextView)PurchaseProdAct.this.findViewById(R.id.substrpp_id)).setText(PurchaseProdAct.this.getString(R.string.no_internet_msg0));
      ((TextView)PurchaseProdAct.this.findViewById(R.id.substrpp_id)).setVisibility(View.VISIBLE);
    }});
    return;
  }else{
    handler.post(new Runnable(){
    public void run(){
      ((TextView)PurchaseProdAct.this.findViewById(R.id.substrpp_id)).setText("");
      ((TextView)PurchaseProdAct.this.findViewById(R.id.substrpp_id)).setVisibility(View.GONE);
      PurchaseProdAct.this.findViewById(R.id.subsproductspp_id).setVisibility(View.VISIBLE);
    }});
  }

  skuDetailsLoaded = false;      // Set to true after the skudetails are obtained
  purchaseHistoryLoaded = false;

  if(skuDetailsList != null){ skuDetailsList.clear(); };
  if(purchaseHistoryList != null){ purchaseHistoryList.clear(); };

  TrialPeriods tp = new TrialPeriods();
  List skuList = tp.getAllKeys(); 
  SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
  params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

 	// Query products listed in skuList
	billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener(){
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails){
    // A null result becomes an empty list so showProducts can always iterate; the response code is
    // not checked, so a failed query yields no rows.
    if(skuDetails == null){
      skuDetailsList = new ArrayList();
    }else{
      skuDetailsList = skuDetails;
    }
    if(skuDetails != null){
    for(SkuDetails details : skuDetails){
    }
	}
	skuDetailsLoaded = true;

  	billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener(){
    @Override
  	public void onPurchaseHistoryResponse(BillingResult billingResult, List purchasesList){
	    // When the service is disconnected, unavailable or timed out, the spinner is hidden, a
	    // progress dialog with the rsme text is shown, and the method returns without setting
	    // purchaseHistoryLoaded, so no broadcast is sent and a still-running countdown reloads the
	    // page.
	    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
        billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
        billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT){
        handler.post(new Runnable(){
        public void run(){
          PurchaseProdAct.this.findViewById(R.id.subsprogresspp_id).setVisibility(View.GONE);
        }});
        ThemeUtils.showProgressDialog(PurchaseProdAct.this, getString(R.string.rsme));
      
        return;
      }

      if(purchasesList == null){
        purchaseHistoryList = new ArrayList();
      }else{
        purchaseHistoryList = purchasesList;
      }

      // Consume each purchase in the history
      for(Object x : purchaseHistoryList){
        PurchaseHistoryRecord record = (PurchaseHistoryRecord)x;
        // Every sku of every history record is passed on, so a past purchase is consumed again
        // and, if still valid, its time is saved again.
        for(String purchaseSku : record.getSkus()){
          handlePurchase(record.getPurchaseToken(), purchaseSku, record.getPurchaseTime());
        }
      }
      purchaseHistoryLoaded = true;

      // Show the products once both the sku details and the purchase history are loaded
      if(skuDetailsLoaded){
        notifyRefresh();
      }

	}});
}});  // End of skudetails querysku listener

}  // End of query products method



/**
 * Delivery goes through the local broadcast manager, which runs the receiver, and so showProducts,
 * on the main thread.
 */
private void notifyRefresh(){
  // The receiver reads the static lists of purchase history and sku details
  if(localBroadcastManager != null){
    Intent intent = new Intent();
    intent.setAction(getPackageName() + ".pu");
    localBroadcastManager.sendBroadcast(intent);
  }
}



/**
 * Each product is paired with the first history record whose skus all equal the product's sku; a
 * record holding any other sku is skipped. Rows are posted in product order, then the spinner is
 * hidden. Zeroing countdownStart and cancelling the timer stops the pending reload.
 */
private synchronized void showProducts(){
	// Adds a row for each product, together with its matching purchase history record if any
  Calendar origTime = Calendar.getInstance();
  TrialPeriods tp = new TrialPeriods();

  for(final Object x : skuDetailsList){
    final SkuDetails details = (SkuDetails)x;
    PurchaseHistoryRecord purchaseHistoryRecord = null;

    for(int i=0;i<purchaseHistoryList.size();i++){
      boolean matchfound = false;   // Set when the record holds a different sku
     for(Object xx : ((PurchaseHistoryRecord)purchaseHistoryList.get(i)).getSkus()){
        if(!((String)xx).equals(details.getSku())){
          matchfound = true;
        }
      }
      // Example: a record with skus [a] matches product a, while a record with [a, b] matches
      // neither a nor b.
      if(!matchfound){
        purchaseHistoryRecord = (PurchaseHistoryRecord)purchaseHistoryList.get(i);
        origTime.setTimeInMillis(((PurchaseHistoryRecord)purchaseHistoryList.get(i)).getPurchaseTime());
        origTime.setTimeInMillis(purchaseHistoryRecord.getPurchaseTime());
        break;
      }
    }

    // Copied to a final local because the variable above is reassigned, and the anonymous runnable
    // can only capture a final value.
    final PurchaseHistoryRecord matchingRecord = purchaseHistoryRecord;
    handler.post(new Runnable() {
      public void run() {
        addProductRow(details, details.getSku(), matchingRecord);
      }
    });
  }    // End of each sku details for loop

  // Finally when reach end of products list, stop progress spinner again
  handler.post(new Runnable(){
  public void run(){
    (PurchaseProdAct.this.findViewById(R.id.subsprogresspp_id)).setVisibility(View.GONE);
  }});


  countdownStart = 0;
  // Stop the countdown timer
  if(countdownTimer != null){
  try{ countdownTimer.cancel(); }
  catch(Exception e){}
  }
}  // End of showProducts method



/**
 * Builds one row: a vertical text block on the left and an image button on the right. The text
 * block shows the title plus either the price or the purchased line. A product with no matching
 * record, or one whose record has expired, gets a click listener that launches the billing flow.
 * Otherwise the button is disabled and the purchased line is shown. Must run on the UI thread
 * because it adds views to the products list.
 */
private synchronized void addProductRow(final SkuDetails details, String purchaseSku, PurchaseHistoryRecord matchingRecord){
  // Adds an individual product row to the list of products
  details.getSku();

  // Product name display
  TextView tv = new TextView(getApplicationContext());
  ThemeUtils.applyTextStyle(getApplicationContext(), tv, R.style.top_bar_title_style);
  tv.setTextColor(ThemeUtils.getThemeColor(this, R.attr.activeItemColour));
  tv.setText(details.getTitle());
  
  // Line underneath product title displays the price of the product
  TextView currencyTv = new TextView(getApplicationContext());
  ThemeUtils.applyTextStyle(getApplicationContext(), currencyTv, R.style.top_bar_title_style);
  currencyTv.setTextColor(ThemeUtils.getThemeColor(this, R.attr.normalItemColour));
  currencyTv.setPadding(getResources().getDimensionPixelSize(R.dimen.tab_width),
    getResources().getDimensionPixelSize(R.dimen.tiny_space),
    getResources().getDimensionPixelSize(R.dimen.tab_width),
    getResources().getDimensionPixelSize(R.dimen.tiny_space));
  currencyTv.setText(getString(R.string.lp)+"  "+details.getPrice());
  
  String purchaseDateString = "";

  if(matchingRecord != null){
    // Built only when a record exists; with no record the purchased line is not shown, so the
    // empty string is never displayed.
    purchaseDateString = TrialPeriods.formatExpiry(this, purchaseSku, matchingRecord.getPurchaseTime());
  }
  
  // Line displayed instead of the price when the product has been purchased
  TextView statusTv = new TextView(getApplicationContext());
  ThemeUtils.applyTextStyle(getApplicationContext(), statusTv, R.style.top_bar_title_style);
  statusTv.setTextColor(ThemeUtils.getThemeColor(this, R.attr.activeIconColour));
  statusTv.setText(getString(R.string.purchasedpp)+"  "+purchaseDateString);
  statusTv.setPadding(getResources().getDimensionPixelSize(R.dimen.tab_width),
   getResources().getDimensionPixelSize(R.dimen.tiny_space),
   getResources().getDimensionPixelSize(R.dimen.tab_width),
   getResources().getDimensionPixelSize(R.dimen.tiny_space));
  
  ImageButton purchaseBtn = new ImageButton(getApplicationContext());
  // Pre-incremented, so the first row's button gets 2019 and each later row one more; the text
  // block is placed relative to this id.
  nextViewId += 1;
  purchaseBtn.setId(nextViewId);
     
  // Add a trolley image to buy buttons
  if(ThemeUtils.getThemeIndex(this) < 4){
    purchaseBtn.setImageResource(R.drawable.trolley_1);
  }else{
    purchaseBtn.setImageResource(R.drawable.trolley_purchase_1);
  }
  
  purchaseBtn.setBackgroundResource(ThemeUtils.getThemeResId(this, R.attr.menuButtonBackground));
  purchaseBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.tab_width),
   getResources().getDimensionPixelSize(R.dimen.tiny_space),
   getResources().getDimensionPixelSize(R.dimen.tab_width),
   getResources().getDimensionPixelSize(R.dimen.tiny_space));


  TrialPeriods tp = new TrialPeriods();
  if(matchingRecord == null || tp.isExpired(purchaseSku, matchingRecord.getPurchaseTime())){
    // Only products not purchased or expired can be bought
    purchaseBtn.setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v) {
	      BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
              billingClient.launchBillingFlow(PurchaseProdAct.this, flowParams).getResponseCode();
              // purchasesListener will be invoked to handle the purchase(s)
        }});
   }
   
      // Organise the elements in the row
   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
   LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.tiny_space), 0,
   getResources().getDimensionPixelSize(R.dimen.tiny_space));
   
   // Puts the two lines of text into a single layout to be added to the product box
   LinearLayout tvFrameLayout = new LinearLayout(getApplicationContext());
   LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(
   LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   tvFrameLayout.setLayoutParams(params10);
   tvFrameLayout.setOrientation(LinearLayout.VERTICAL);
   
   RelativeLayout productLayout = new RelativeLayout(getApplicationContext());
   productLayout.setBackgroundColor(0x44aaaaaa);      
   productLayout.setLayoutParams(new RelativeLayout.LayoutParams(
   RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
   productLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.tab_width),
    getResources().getDimensionPixelSize(R.dimen.standard_space),
    getResources().getDimensionPixelSize(R.dimen.standard_space),
    getResources().getDimensionPixelSize(R.dimen.standard_space));
   RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
   param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
   param1.addRule(RelativeLayout.CENTER_VERTICAL);
   // Keeps the text block to the left of this row's button, found by the id just assigned.
   param1.addRule(RelativeLayout.LEFT_OF, nextViewId);

   RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
   param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
   param2.addRule(RelativeLayout.CENTER_VERTICAL);      
      
   tvFrameLayout.addView(tv, params10);


   // This is the same expiry test as the listener check above, so the purchased line appears
   // exactly when the button has no click listener.
   if(matchingRecord != null && !tp.isExpired(purchaseSku, matchingRecord.getPurchaseTime())){
     tvFrameLayout.addView(statusTv, params10);
     purchaseBtn.setEnabled(false);
     // Saves the time again for every valid product shown, on top of the save after a successful
     // consume.
     savePurchaseTime(purchaseSku, matchingRecord.getPurchaseTime());
   }
   else{tvFrameLayout.addView(currencyTv, params10);}      // Adds the second line to the product box
   productLayout.addView(tvFrameLayout, param1);
   productLayout.addView(purchaseBtn, param2);

   LinearLayout l = (LinearLayout)findViewById(R.id.subspurchasedproductspp_id);
   l.addView(productLayout, params);
   return;
}



/**
 * Stores one long per sku key in the preferences file named after the package, so a later save for
 * the same sku overwrites the earlier time; commit writes synchronously before returning.
 */
private synchronized void savePurchaseTime(String sku, long purchaseTime){
  // Saves the purchase time of the sku in shared preferences
	SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
	editor.putLong(sku, purchaseTime);
  editor.commit();
}

}

/*
 * Connects the game to Play Billing through IPurchaseManager. start reads the game id, verify URL
 * and SKU-type table from a config string, then builds and connects a BillingClient, retrying with
 * a doubling delay after a failed setup or a disconnect. requestProductsInfo queries in-app and
 * subscription SKUs separately. The two detail callbacks cache SkuDetails in mDetails, build
 * delimited record strings, and once every requested type has arrived they hand the joined string
 * to the listener and query owned purchases. Purchase lists from the purchase flow or from that
 * query go through processPurchaseList: subscriptions are reported at once, and other purchases
 * are checked against a remote server in a VerifyPurchase task, which then acknowledges or
 * consumes them and reports to the listener.
 */
package com.jalrorel.abilling;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.Base64;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayBilling implements IPurchaseManager,
        PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = GooglePlayBilling.class.getSimpleName();

    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L; // 15 min
    /**
     * Delay before the next reconnect attempt: it starts at 1000 ms, doubles after each attempt is
     * scheduled (1000, 2000, 4000, ...) and is capped at 900000 ms, which replaces the 1024000 ms
     * that ten doublings would give. A successful setup resets it.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    private BillingClient mBillingClient;

    /**
     * Purchases whose consumeAsync call is still pending, so a second consume of the same purchase
     * is skipped; each entry is removed in the consume callback whether it succeeded or not.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    
    private IPurchaseEventListener purchaseEventListener = null;
    
    /**
     * True only between a successful setup and a disconnect; addPurchase fails and
     * requestProductsInfo defers while it is false.
     */
    private boolean enabled = false;
    
    /**
     * Set when requestProductsInfo is called before the client is connected, so
     * onBillingSetupFinished can run the request later.
     */
    private boolean wasRequestedInfo = false;

    /**
     * SKU of the latest addPurchase call, used to name the product when Play returns a result
     * without a purchase list.
     */
    public String lastProductSKU = "";

    private String skuDetailsString = null;
    private String subsDetailsString = null;

    /**
     * 0 means nothing was requested, 1 in-app only, 2 subscriptions only and 3 both. Together with
     * skuDetEnable and subsDetEnable it decides which details callback reports to the listener:
     * with 3, whichever callback arrives second does.
     */
    private int productsTypes = 0;
    private boolean skuDetEnable = false;
    private boolean subsDetEnable = false;

    private static boolean DEBUG = false;
    
    private final static boolean VERIFY_PURCHASE_ONLINE = true;

	/**
	 * Sent as the store id in the verify URL and mixed into both the request hash and the
	 * expected-response hash.
	 */
	private final static int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;
	
    private static final String RMS_NAME = (new String(new byte[] { 48, 71, 80, 80, 95, 55, 52, 121, 55, 82, 115, 56, 48, 48, 49, 48 }));

    /**
     * Appended as text to the source of the expected server-response hash in verifyPurchaseOnline.
     */
    private static final byte[] TRUE = new byte[] {
        116, 114, 117, 101
    }; 

    /**
     * Endpoint used when the config has no VRFYURL value.
     */
    private final static byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[] {
        104, 116, 116, 112, 58, 47, 47, 121, 99, 46, 104, 101, 114, 111, 99,
        114, 97, 102, 116, 46, 99, 111, 109, 47, 117, 115, 101, 114, 115, 47, 97, 112, 105, 
    };
    
    /**
     * Query-string template appended to the verify URL; verifyPurchaseOnline substitutes its
     * bracketed markers.
     */
    private final static byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = new byte[] {
        118, 61, 50, 38, 97, 99, 116, 105, 111, 110, 61, 115, 116, 111, 114, 101, 95, 118, 101, 114,
        105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100, 93, 38, 115, 105, 103, 110, 61, 91, 115, 
        93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95, 105, 100, 61, 91, 
        103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 
        38, 116, 97, 103, 61, 91, 116, 97, 103, 93,
    };
    
    /**
     * Both are read from config in start, and either is null when its key is absent.
     */
    private String gameId = null; 
    private String vrfyUrl = null; 

    // Table of all products types
    // key - SKU
    // value - type (2 - subscriptions)
    private Hashtable<String, Integer> htProductType;

    private Hashtable<String, Integer> purchaseResultQueue;

    /**
     * SkuDetails keyed by SKU. It is filled by the detail callbacks and read by addPurchase to
     * launch the flow and by processPurchaseList to log unknown SKUs; being static, it outlives
     * any one instance.
     */
    public static Map<String, SkuDetails> mDetails = new HashMap();

    private static volatile GooglePlayBilling sInstance;

    // Lazily creates the shared instance
    public static synchronized GooglePlayBilling getInstance() {
        if (sInstance == null) {
            sInstance = new GooglePlayBilling();
        }
        return sInstance;
    }

    /**
     * see IPurchaseManager.start
     */
    public boolean start(IPurchaseEventListener listener, String params, String config) {
        // Every result path reports through this listener, so it must be set before any billing
        // callback can fire.
        this.purchaseEventListener = listener;
        
        gameId = parseGameId(config);
        vrfyUrl = parseVerifyUrl(config);
        // requestProductsInfo and the purchase handlers read this table, so it must be filled
        // before details are requested.
        htProductType = parseProductType(config);

        // Create the billing client on the UI thread
        HCApplication.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                // The client's listeners are sInstance rather than this, so start is expected to
                // run on the instance returned by getInstance.
                mBillingClient = BillingClient.newBuilder(HCApplication.getInstance()).setListener(sInstance).enablePendingPurchases().build(); 
                // Connection is asynchronous; its outcome arrives in onBillingSetupFinished or
                // onBillingServiceDisconnected.
                mBillingClient.startConnection(sInstance);
            }
        });

        // Returns true whether or not the connection later succeeds.
        return true;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int resultCode = billingResult.getResponseCode();
        String resultMessage = billingResult.getDebugMessage();
        debug_print("onBillingSetupFinished: " + resultCode + " " + resultMessage);
        // On any non-OK setup a reconnect is scheduled and enabled is left unchanged.
        if (resultCode != BillingResponseCode.OK) {
            debug_print("GooglePlayBilling.onBillingSetupFinished() error: " + resultCode);
            retryBillingServiceConnectionWithExponentialBackoff();
            return;
        }

        // Resets the backoff so a later disconnect starts again at one second.
        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        enabled = true;
        if (wasRequestedInfo) {
            // The flag is cleared first; because enabled is now true, the replayed call runs the
            // queries instead of deferring again.
            wasRequestedInfo = false;
            requestProductsInfo();
        }
        debug_print("GooglePlayBilling.onBillingSetupFinished()");
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Cleared so purchases fail fast and detail requests defer while the reconnect is pending.
        enabled = false;
        debug_print("GooglePlayBilling.onBillingServiceDisconnected()");
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBillingClient.startConnection(sInstance);
            }
        }, reconnectMilliseconds);
        // The delay is doubled after this attempt is posted, so the attempt uses the old value:
        // the first retry waits 1000 ms and the next one 2000 ms.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * see IPurchaseManager.stop
     */
    public void stop() {
        // close the connection to the billing service
    	if (mBillingClient != null && mBillingClient.isReady()) {
    		// Only a ready client is closed and cleared; otherwise the reference is kept.
    		mBillingClient.endConnection();
    		mBillingClient = null;
        }
    }

    /**
     * see IPurchaseManager.isStarted
     */
    public boolean isStarted() {
        // returns true once the billing client is connected
        return enabled;
    }

    /**
     * see IPurchaseManager.requestProductsInfo
     */
    public void requestProductsInfo() {
        debug_print("GooglePlayBilling.requestProductsInfo()");

        // defer until the billing client is connected
        if (!enabled) {
            // onBillingSetupFinished sees this flag and calls back into this method once
            // connected.
            wasRequestedInfo = true;
            return;
        }
        
        List<String> inapp = new ArrayList<String>();
        List<String> subs = new ArrayList<String>();
        
        for (Enumeration<String> e = htProductType.keys(); e.hasMoreElements();) {
            String sku = e.nextElement();
            // Type 2 marks a subscription; any other value, including the 0 that parseProductType
            // stores for an unparsable type, is queried as in-app.
            if (htProductType.get(sku) != 2) {
                inapp.add(sku);
            } else {
                subs.add(sku);
            }
        }

        // Results from an earlier request are cleared so they cannot be joined with this one; the
        // callbacks set the flags again as they arrive.
        skuDetailsString = null;
        subsDetailsString = null;

        productsTypes = 0;
        skuDetEnable = false;
        subsDetEnable = false;

        // If both lists are empty, productsTypes stays 0 and no query is made, so the listener
        // gets no details call for this request.
        if (!inapp.isEmpty()) {
            productsTypes = 1;
            mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inapp).build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                        List<SkuDetails> skuDetailsList) {
                            // On a non-OK result no details are delivered; when both types were
                            // requested, the listener then gets no details call for this request.
                            if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
                                onGotSkuDetails(skuDetailsList);
                            } else {
                                debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + billingResult.getResponseCode());
                            }
                        }
                    });
        }

        if (!subs.isEmpty()) {
        	// Becomes 3 when in-app SKUs were already requested, otherwise 2; the two queries may
        	// complete in either order.
        	productsTypes = productsTypes == 1 ? 3 : 2;
        	mBillingClient.querySkuDetailsAsync(
        			SkuDetailsParams.newBuilder()
        			        .setType(BillingClient.SkuType.SUBS)
                            .setSkusList(subs)
                            .build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                        onGotSubscriptionDetails(skuDetailsList);
                                    } else {
                                        debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + billingResult.getResponseCode());
                                    }
                                }
                            }
        	);
        }
        
        debug_print("GooglePlayBilling.requestProductsInfo() ------------->");
    }

    public void onGotSkuDetails(List<SkuDetails> skuDetails) {
        // Each record is SKU, price, title, description, decimal price and currency code joined by
        // "__FDLM2014__" and ended by "__RECDLM2014__"; null fields become empty. A null or empty
        // list leaves the string empty but still marks this type as done.
        skuDetailsString = "";
        if (skuDetails != null) {
            if (!skuDetails.isEmpty()) {
                for (SkuDetails detail : skuDetails) {
                    if (detail != null) {
                        String record = "";
                        record += (detail.getSku() == null ? "" : detail.getSku()) + "__FDLM2014__";
                        record += (detail.getPrice() == null ? "" : detail.getPrice()) + "__FDLM2014__";
                        record += (detail.getTitle() == null ? "" : detail.getTitle()) + "__FDLM2014__";
                        record += (detail.getDescription() == null ? "" : detail.getDescription()) + "__FDLM2014__";
                        // Micros become a decimal string, e.g. 1990000 becomes "1.99".
                        record += priceAmountMicrosToFloatingPointString("" + detail.getPriceAmountMicros()) + "__FDLM2014__";
                        record += detail.getPriceCurrencyCode() == null ? "" : detail.getPriceCurrencyCode();
                        skuDetailsString += record + "__RECDLM2014__";

                        // Add/Update the SkuDetails table
                        if ((detail != null) && (detail.getSku() != null)) {
                            if (mDetails.containsKey(detail.getSku())) {
                                // Update
                                mDetails.remove(detail.getSku());
                            }
                            // Insert
                            mDetails.put(detail.getSku(), detail);
                        }
                    }
                }
                if (DEBUG) {
                    Log.v(TAG, "GooglePlayBilling.onGotSkuDetails() skuDetailsString='" + skuDetailsString + "'");
                }
            }
        }
        skuDetEnable = true;
        // Reports only when this is the last outstanding type. For example, with productsTypes 3
        // and subscriptions already in, this call sends the in-app records followed by the
        // subscription records, then queries owned purchases.
        if (productsTypes == 1 || (productsTypes == 3 && subsDetEnable)) {
            if (productsTypes == 1) {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString);
            } else {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
            }
            refreshPurchasesAsync();
        }
    }

    public void onGotSubscriptionDetails(List<SkuDetails> subsDetails) {
        subsDetailsString = "";
        if (subsDetails != null) {
            if (!subsDetails.isEmpty()) {
                for (SkuDetails detail : subsDetails) {
                    if (detail != null) {
                        String record = "";
                        record += (detail.getSku() == null ? "" : detail.getSku()) + "__FDLM2014__";
                        record += (detail.getPrice() == null ? "" : detail.getPrice()) + "__FDLM2014__";
                        record += (detail.getTitle() == null ? "" : detail.getTitle()) + "__FDLM2014__";
                        record += (detail.getDescription() == null ? "" : detail.getDescription()) + "__FDLM2014__";
                        record += priceAmountMicrosToFloatingPointString("" + detail.getPriceAmountMicros()) + "__FDLM2014__";
                        record += detail.getPriceCurrencyCode() == null ? "" : detail.getPriceCurrencyCode();
                        subsDetailsString += record + "__RECDLM2014__";

                        // Add/Update the SkuDetails table
                        if ((detail != null) && (detail.getSku() != null)) {
                            if (mDetails.containsKey(detail.getSku())) {
                                // Update
                                mDetails.remove(detail.getSku());
                            }
                            // Insert
                            mDetails.put(detail.getSku(), detail);
                        }
                    }
                }
                if (DEBUG) {
                    Log.v(TAG, "GooglePlayBilling.onGotSubscriptionDetails() subsDetailsString='" + subsDetailsString + "'");
                }
            }
        }
        subsDetEnable = true;
        // Same rule as onGotSkuDetails; for both types the in-app records still come first,
        // whichever callback arrives last.
        if (productsTypes == 2 || (productsTypes == 3 && skuDetEnable)) {
            if (productsTypes == 2) {
                purchaseEventListener.handleSkuDetails(4, subsDetailsString);
            } else {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
            }
            refreshPurchasesAsync();
        }
    }

    /**
     * see IPurchaseManager.addPurchase
     */
    public boolean addPurchase(String productId, int quantity, Hashtable<String, String> extra) {
        debug_print("GooglePlayBilling.addPurchase('" + productId + "', '" + quantity + "', '" + extra + "')");
        
        // When not connected, the listener gets a failure event with state 2 for this SKU and the
        // call returns false.
        if (!enabled) {
            debug_print("GooglePlayBilling.addPurchase() failed. not enabled!");
            purchaseEventListener.handlePurchaseEvent(4, productId, 1, 2, null, null);
            return false;
        }

        // Stored before the flow starts so onPurchasesUpdated can name the product when Play sends
        // no purchase list.
        lastProductSKU = productId;
        // Details exist only after requestProductsInfo has completed for this SKU; otherwise the
        // call returns false without a listener event.
        SkuDetails skuDetails = mDetails.get(productId);
        if (skuDetails != null) {
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            flowParams.setSkuDetails(skuDetails);
            BillingResult result = mBillingClient.launchBillingFlow(
                    HCApplication.getInstance(), flowParams.build());
            // OK only means the purchase screen was launched; the outcome arrives later in
            // onPurchasesUpdated.
            if (result.getResponseCode() == BillingResponseCode.OK) {
                debug_print("GooglePlayBilling.addPurchase('" + productId + "', waiting for google resonse!)");
                return true;
            } else if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            	debug_print("GooglePlayBilling.addPurchase('" + productId + "', ABILLING_PURCHASE_STATE_RESTORED)");
            	return true;
            } else {
                debug_print("Billing failed: + " + result.getDebugMessage());
                 // Other launch failures return false without a listener event.
                 return false;
            }
        } else {
            debug_print("SkuDetails not found for: " + productId);
        }

        return false;
    }

    /**
     * state is passed through to the listener: onPurchasesUpdated passes 1 for an OK result and 3
     * for an already-owned result, and refreshPurchasesAsync always passes 3.
     */
    private void processPurchaseList(List<Purchase> purchases, int state) {
        debug_print("GooglePlayBilling.processPurchaseList()");
        // A null list is reported as a failure (state 2) for the last requested SKU.
        if (purchases == null) {
            purchaseEventListener.handlePurchaseEvent(4, lastProductSKU,
                    1, 2, null, null);
            debug_print("Empty purchase list.");
        } else {
            for (Purchase purchase : purchases) {
                String sku = null;
                // A purchase is identified by its first non-null SKU; a SKU missing from mDetails
                // is only logged.
                for (String skuLocal : purchase.getSkus()) {
                    if (skuLocal != null) {
                        sku = skuLocal;
                        if (!mDetails.containsKey(sku)) {
                            debug_print("Unknown SKU <" + sku + ">. Check to make sure SKU matches SKUS in the Play developer console.");
                        }
                        break;
                    }
                }
                // Only purchased items are acted on; pending and other states produce no event.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        debug_print("priletelo Purchase.PurchaseState.PURCHASED <" + sku + ">");
                        // Subscriptions are reported at once with state 1 or 3 and skip
                        // verification; they are not acknowledged on this path.
                        if (htProductType.containsKey(sku) && htProductType.get(sku) == 2) {
                            if (state == 1) {
                                purchaseEventListener.handlePurchaseEvent(4, sku, 1, 1, null, null);
                            } else if (state == 3) {
                                purchaseEventListener.handlePurchaseEvent(4, sku, 1, 3, null, null);
                            }
                        } else {
                            // Each other purchase gets its own task because an AsyncTask can
                            // execute only once.
                            VerifyPurchase verifyPurchase = new VerifyPurchase();
                            verifyPurchase.state = state;
                            verifyPurchase.execute(purchase);
                        }
                        break;
                }
            }
        }
        debug_print("GooglePlayBilling.processPurchaseList()--------------------->");
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        debug_print("GooglePlayBilling.onPurchasesUpdated()");
        int responseCode = result.getResponseCode();
        // Without a list, already owned becomes state 3 for lastProductSKU and every other code,
        // including user cancel, becomes failure state 2.
        if (purchases == null) {
            if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                purchaseEventListener.handlePurchaseEvent(4, lastProductSKU,
                        1, 3, null, null);
            } else {
                purchaseEventListener.handlePurchaseEvent(4, lastProductSKU,
                        1, 2, null, null);
            }
        } else if (responseCode == BillingResponseCode.OK) {
            processPurchaseList(purchases, 1);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            processPurchaseList(purchases, 3);
        } else {
            // With a list but a non-OK code, every SKU of every purchase is reported as failed.
            for (Purchase purchase : purchases) {
                for (String skuLocal : purchase.getSkus()) {
                    purchaseEventListener.handlePurchaseEvent(4, skuLocal,
                            1, 2, null, null);
                    debug_print("GooglePlayBilling.onPurchasesUpdated('" + skuLocal + "', ABILLING_PURCHASE_STATE_FAILED)");
                }
            }
        }
    }

    /**
     * Nothing to do here; acknowledgement and consumption happen after verification in
     * VerifyPurchase.
     */
    public void finishTransaction(Object transaction) {
    }

    @SuppressWarnings("deprecation")
    public void refreshPurchasesAsync() {
        debug_print("GooglePlayBilling.refreshPurchasesAsync() ");
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                        } else {
                            processPurchaseList(list, 3);
                        }
                    }
                }
        );
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                        } else {
                            processPurchaseList(list, 3);
                        }
                    }
                }
        );
        debug_print("GooglePlayBilling.refreshPurchasesAsync() --->");
    }
    
	/**
	 * Form-encodes as UTF-8 and turns '+' into %20, e.g. "a b" becomes "a%20b". A null input is
	 * returned as null, and if encoding throws, the input is returned unchanged.
	 */
	private final static String urlEncode(String s)
	{
		if (s != null)
		{
			try {
				s = URLEncoder.encode(s, "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}
    
	/**
	 * Returns true only when the server's response body equals a hash computed locally; an empty
	 * or null body, any other body, or any exception gives false.
	 */
	private final boolean verifyPurchaseOnline(Purchase purchase)
	{
		boolean result = false;
		try
		{
	        debug_print("G_P vPO: " + purchase);
			if (purchase != null)
			{
				String sProductId = null;
		        for (String productId : purchase.getSkus()) {
		        	if (productId != null) {
		        		sProductId = productId;
                        debug_print("verifyPurchaseOnline firstSku = <" + sProductId + ">");
		        		break;
		        	}
		        }

				// As named here, the purchase token is the signed data and the purchase time is
				// the signature value.
				String signedData = purchase.getPurchaseToken();
				String signature = "" + purchase.getPurchaseTime();
				
				// The data parameter is the Base64 of "package,sku,token".
				String dParamSrc = purchase.getPackageName() 
						+ "," + sProductId
						+ "," + signedData;
								
				debug_print("G_P vPO dParamSrc='" + dParamSrc + "'");
				
				String data = Base64.encode(dParamSrc.getBytes());
				String dataMD5 = com.jalrorel.sdk.google.Utils.MD5(data);
				// The request sign is MD5(MD5(data) + time + gameId + store id).
				String sParamSrc = dataMD5 + signature + gameId + String.valueOf(VERIFY_PURCHASE_ONLINE_STORE_ID);
				
				debug_print("G_P vPO sParamSrc='" + sParamSrc + "'");
				
				String pParamSign = com.jalrorel.sdk.google.Utils.MD5(sParamSrc);
				
				// The expected reply is MD5(data + time + gameId + store id + TRUE text), computed
				// from the raw data rather than its MD5.
				String pRespSrc = data + signature + gameId + String.valueOf(VERIFY_PURCHASE_ONLINE_STORE_ID) + new String(TRUE);
				debug_print("G_P vPO pRespSrc='" + pRespSrc + "'");
				
				String pParamResp = com.jalrorel.sdk.google.Utils.MD5(pRespSrc);
				
				String url = vrfyUrl;
				if (url == null || url.length() < 1){
					url = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
				}
				// Adds a separator only when needed: ".../api" becomes ".../api?" and
				// ".../api?x=1" becomes ".../api?x=1&".
				if (!url.endsWith("?") && !url.endsWith("&")) {
					if (url.contains("?")) {
						url += "&";
					} else {
						url += "?";
					}
				}
				url += new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);
				// Each marker is replaced by its encoded value, and the tag is left empty.
				url = url
						.replace("[d]", urlEncode(data))
						.replace("[s]", urlEncode(pParamSign))
						.replace("[t]", urlEncode(signature))
						.replace("[gid]", urlEncode(gameId))
						.replace("[sid]", String.valueOf(VERIFY_PURCHASE_ONLINE_STORE_ID))
						.replace("[tag]", urlEncode(""))
						;
				
				debug_print("G_P vPO URL='" + url + "'");
				
				// The body comes back directly from this call, so it runs on the VerifyPurchase
				// worker thread, not the main thread.
				byte[] respData = com.jalrorel.sdk.google.Utils.httpRequest(url);
				
				debug_print("G_P vPO respData='" + respData + "' length=" + (respData == null ? -1 : respData.length));
				
				if (respData != null && respData.length > 0)
				{
					String sResp = new String(respData);
					debug_print("G_P vPO resp='" + pParamResp + " <|> " + sResp + "'");
					// The comparison is exact and case-sensitive, and the body is decoded with the
					// platform default charset.
					result = pParamResp.equals(sResp);
					debug_print("G_P vPO r-" + (result ? "1" : "0"));
				}
			}
		}
		catch (Exception e) 
		{
			debug_print("G_P vPO exc=" + e);
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Runs online verification off the main thread, then acknowledges or consumes the purchase and
	 * reports it; a failed check is retried until three attempts have been made.
	 */
	private class VerifyPurchase extends AsyncTask<Purchase, Void, Boolean> {
		private Exception exception;
		public Integer state = 1;
		private Purchase	savedPurchase;
		/**
		 * Attempts left. It is decremented at the start of each run and copied into the retry
		 * task: 3 becomes 2, then 1, then 0, after which failure is reported, so three attempts in
		 * all.
		 */
		public Integer request_count = 3;
	    protected Boolean doInBackground(Purchase... purchases) {
	        try {
	        	request_count--;
	        	if (purchases.length > 0)
	        	{
		        	// Every execute call in this class passes exactly one purchase, so
		        	// savedPurchase is set before onPostExecute reads it.
		        	savedPurchase = purchases[0];
		        	return verifyPurchaseOnline(savedPurchase);
	        	}
	        } catch (Exception e) {
	            exception = e;
	            return false;
	        }
			return false;
	    }

	    /**
	     * Runs on the main thread after doInBackground.
	     */
	    protected void onPostExecute(Boolean ok) {
	    	if (exception != null) {
    			debug_print("G_P vPO exc=" + exception);
    			exception.printStackTrace();
    		}
        	String sProductId = null;
	        for (String productId : savedPurchase.getSkus()) {
	        	if (productId != null) {
	        		sProductId = productId;
	        		debug_print("onPostExecute firstSku = <" + sProductId + ">");
	        		break;
	        	}
	        }

	    	if (ok) {
                debug_print("onPostExecute ok state = " + state);
	            // A new purchase (state 1) is always reported here. A restored purchase (state 3)
	            // is reported here only for type 0; for products that get consumed,
	            // consumePurchase reports it after consumption succeeds.
	            if (state == 1) {
	        		purchaseEventListener.handlePurchaseEvent(4, sProductId, 1, state, null, null);
	    		} else if (state == 3 && htProductType.containsKey(sProductId) && htProductType.get(sProductId) == 0) {
	    			purchaseEventListener.handlePurchaseEvent(4, sProductId, 1, state, null, null);
	        	}
                // Types other than 1 that are in the table are acknowledged if not already; the
                // acknowledgement result is only logged. Type 1 and SKUs missing from the table
                // are consumed instead.
                if (htProductType.containsKey(sProductId) && htProductType.get(sProductId) != 1) {
                    if (!savedPurchase.isAcknowledged()) {
                        debug_print("onPostExecute ----> Acknowledge");
                        mBillingClient.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(savedPurchase.getPurchaseToken())
                                        .build(),
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                            for (String skuLocal : savedPurchase.getSkus()) {
                                                debug_print("Acknowledge <" + skuLocal + ">");
                                            }
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    debug_print("onPostExecute ----> consumePurchase");
                    consumePurchase(savedPurchase, state, sProductId);
                }
	        	debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + sProductId + "', ABILLING_PURCHASE_STATE_SUCCESSFULL_VERIFY)");
	        } else {
                debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + sProductId + "', ABILLING_PURCHASE_STATE_FAILED_VERIFY)");
	        	// After a failed check, a fresh task is started 2000 ms later, carrying the state
	        	// and the remaining count.
	        	if (request_count > 0) {
	        		debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute try to run another time " + request_count);
	        		Timer timer = new Timer();
	        		timer.schedule(new TimerTask() {
	    	    	      @Override
	    	    	      public void run() {
	    	    	    		VerifyPurchase verifyPurchase = new VerifyPurchase();
	    	    	    		verifyPurchase.state = state;
	    	    	    		verifyPurchase.request_count = request_count;
	    	    	    		verifyPurchase.execute(savedPurchase);
	    	    	      }
	    	    	    }, (long)2000);
	        	} else {
	        		// Once all attempts have failed, the listener gets state 5 for this SKU.
	        		purchaseEventListener.handlePurchaseEvent(4, sProductId, 1, 5, null, null);
	        	}	        	
	        }
	    }
	}
    
	/**
	 * Returns the text between KEY--BEGIN and KEY--END, e.g. "GID--BEGIN42GID--END" gives "42".
	 * The match is greedy and stops at the last end marker on the line. The key is compiled into
	 * the regex as-is, and null is returned when the key is absent or either argument is empty.
	 */
	private final String getParamValue(String config, String keyName) 
	{
		String ret_val = null;
		if (config != null && config.length() > 0 && keyName != null && keyName.length() > 0)
		{
			try {
				String pattern = keyName + "--BEGIN(.*)" + keyName + "--END";
				Pattern pr = Pattern.compile(pattern);
				Matcher m = pr.matcher(config);
				if (m.find())
				{
					ret_val = m.group(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return ret_val;
	}
	
    private final String parseGameId(String config) {
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseGameId(" + config + ")");

        String ret_val = getParamValue(config, "GID");
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseGameId() ret_val=" + ret_val);

        return ret_val;
    }
    
    private final String parseVerifyUrl(String config) {
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseVerifyUrl(" + config + ")");

        String ret_val = getParamValue(config, "VRFYURL");
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseVerifyUrl() ret_val=" + ret_val);

        return ret_val;
    }

    private final String parseOVErrorText(String config) {
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseOVErrorText(" + config + ")");

        String ret_val = getParamValue(config, "ONLN_VRF_ER");
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseOVErrorText() ret_val=" + ret_val);

        return ret_val;
    }

    /**
     * PRDCTS holds ';'-separated "sku=type" pairs: "a=1;b=2;c" maps a to 1 and b to 2 and skips c.
     * An unparsable type becomes 0, pairs without exactly one '=' or with an empty SKU are
     * skipped, and a repeated SKU keeps its last value.
     */
    private final Hashtable<String, Integer> parseProductType(String config) {
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseConsumables(" + config + ")");

        Hashtable<String, Integer> ret_val = new Hashtable<String, Integer>();
        
        String configWithProductType = getParamValue(config, "PRDCTS");
        if (DEBUG) Log.v(TAG, "GooglePlayBilling.parseConsumables() params=" + configWithProductType);

        if (configWithProductType != null && configWithProductType.length() > 0) {
	        try {
	        	String[] lines = configWithProductType.split(";");
	            for (String keyValuePair : lines) {
	            	String[] parts = keyValuePair.split("=");
	            	if (parts != null) {
	            		if (parts.length == 2) {
	            			if (parts[0] != null && parts[0].length() > 0) { 
	            				int value = 0;
	            				try {
	            					value = Integer.parseInt(parts[1]);
								} catch (Exception e) {
								}
	    	        		    ret_val.put(parts[0], value);
	            			}
	            		}
	            	}
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return ret_val;
    }

	/**
	 * Divides micros by one million and prints it as a double: 990000 becomes "0.99" and 5000000
	 * becomes "5.0". A parse failure returns null.
	 */
	private static final String priceAmountMicrosToFloatingPointString(String inp)
	{
		String outp = null;
		try
		{
			double rez = Double.parseDouble(inp) / 1000000.0d;
			outp = "" + rez;
		}
		catch (Exception e) {
			System.out.println("G_P priceAMTFPS exc!");
			e.printStackTrace();
		}
		return outp;
	}
	
	/**
	 * For state 3 the event is sent only after consumption succeeds. State 1 was already reported
	 * in onPostExecute, so it is not reported again here.
	 */
	private void consumePurchase(Purchase purchase, Integer state, String sku) {
        if (purchaseConsumptionInProcess.contains(purchase)) {
            // Already being consumed
            return;
        }
        purchaseConsumptionInProcess.add(purchase);
        mBillingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        purchaseConsumptionInProcess.remove(purchase);
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            debug_print("Consumption successful. Delivering entitlement.");
                            if (state == 3) {
                                purchaseEventListener.handlePurchaseEvent(4, sku, 1, state, null, null);
                            }
                        } else {
                            Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                        }
                        Log.d(TAG, "End consumption flow.");
                    }
                }
        );
    }

    /**
     * Does nothing unless DEBUG is set.
     */
    public static final void debug_print(String text) {
        if (DEBUG) Log.d(TAG, "!!! " + text);
    }
}

/*
 * Connects a Unity game to Google Play Billing: Unity calls the static entry points with JSON
 * strings, and results go back as JSON strings through UnityPlayer.UnitySendMessage to callbacks
 * such as "__callPayResp". init must run first, because it sets the static instance the other
 * entry points use; setup is retried every ten seconds until it succeeds, and requests routed
 * through executeServiceRequest reconnect first if the connection dropped. GetOnlineList fills the
 * static product caches that callPay needs, and callPay parks one static listener that
 * onPurchasesUpdated hands the matching purchase to. Completed purchases are saved in the
 * activity's preferences so callReorder can resend them, until callProductPayOver clears them and
 * consumes the token. useProducts decides once between the ProductDetails and the older SkuDetails
 * API, and the query, purchase and restore paths branch on it.
 */
package com.prireren.customIap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's PurchasesUpdatedListener in _init, so every purchase outcome,
 * including the synthetic ITEM_UNAVAILABLE from initiatePurchaseFlow, arrives at
 * onPurchasesUpdated.
 */
public class PayClass implements PurchasesUpdatedListener {

    private static final String TAG = "CustomIAPPurchase";
    /**
     * Held in mBillingClientResponseCode until the first onBillingSetupFinished replaces it with
     * the library's response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    // true if the mBillingClient is connected to the service
    // so that we know if we can make billing related requests.
    private boolean mIsServiceConnected;

    private Set<String> mTokensToBeConsumed;

    /**
     * Caches keyed by product id, filled by the detail queries and GetOnlineList and read by
     * initiatePurchaseFlow; a later query overwrites an entry with the same id, and nothing shown
     * removes entries.
     */
    public static Map<String, ProductDetails> productdetails = new HashMap<>();
    public static Map<String, SkuDetails> skudetails = new HashMap<>();
    /**
     * The single purchase awaiting a result: callPay sets it and onPurchasesUpdated clears it, so
     * a second callPay before the first finishes replaces the first caller's listener.
     */
    private static SkuPurchaseFinishListener _skuPurchaseFinishListener = null;

    /**
     * Entry point from Unity; the new object stores itself in instance inside _init, so this must
     * run before any entry point that touches instance.
     */
    public static void init() {


    Log.d(TAG, "call init");
        // UnityPlayer.currentActivity supplies the activity used for the billing client, the
        // purchase UI and the preferences.
        new PayClass()._init(UnityPlayer.currentActivity);
    }

    public static void onDestroy() {
        // Throws if init was never called, since instance is still null then.
        instance._onDestroy();
    }

    private Activity mActivity;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Set by _init; the static entry points reach the billing client, activity and connection
     * state only through it.
     */
    public static PayClass instance;

    public static boolean useProductsCheck = false;
    public static boolean _useProducts = false;
    /**
     * Asks the client once whether PRODUCT_DETAILS is supported and keeps that answer for the rest
     * of the process: useProductsCheck becomes true whatever the result, so a failed first check
     * leaves _useProducts false for good. Requires instance and its client to exist.
     */
    public static boolean useProducts() {
        if (useProductsCheck == false)
        {
            BillingResult result = instance.mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                _useProducts = true;
            }
            useProductsCheck = true;
        }
        return _useProducts;
    }

    /**
     * Builds the client with pending purchases enabled and this object as listener, then starts
     * the connection whose success Unity learns about through "__OnInitialized".
     */
    public void _init(Activity activity) {
        instance = this;
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

        Log.d(TAG, "Starting setup.");
        serviceConnection();
    }

    /**
     * Connects and, on failure, schedules itself again after 10000 ms, i.e. ten seconds, repeating
     * until a setup succeeds; only the success path notifies Unity.
     */
    public void serviceConnection() {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful.");
                // Passing null makes clientCall send an empty JSON object "{}".
                clientCall("__OnInitialized", null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup fail.");

                // new Handler() binds to the current thread's looper; this runs on the UI thread
                // because startServiceConnection posts executeOnFail with runOnUiThread.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        serviceConnection();
                    }
                };
                long delay = 10000;
                handler.postDelayed(runnable, delay);
            }
        });
    }
    /**
     * Ends the connection only when the client reports ready; after mBillingClient is null,
     * executeServiceRequest drops every further request without calling anything.
     */
    public void _onDestroy() {
        Log.d(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    // BillingClient instance.
    private BillingClient mBillingClient;

    // Initiate the billing client. Start a connection to the Google Play Billing Service.
    public void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFail) {
        // Records the setup code and the connection flag, then posts the matching callback to the
        // UI thread; either callback may be null, in which case only the state is updated.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {




                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // Stored for every outcome, so getBillingClientResponseCode shows the latest setup
                // result, failures included.
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This flag lets executeServiceRequest run requests directly instead of
                    // reconnecting first.
                    mIsServiceConnected = true;
                    if (executeOnSuccess == null) {
                        return;
                    }
                    mActivity.runOnUiThread(executeOnSuccess);
                }
                else
                {
                    Log.d(TAG, "Setup fail. msg: "+ billingResult.getDebugMessage());

                    if (executeOnFail == null) {
                        return;
                    }
                    mActivity.runOnUiThread(executeOnFail);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Cleared on disconnect so the next executeServiceRequest reconnects before
                // running its request.
                mIsServiceConnected = false;
            }
        });
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Returns true only when the SUBSCRIPTIONS feature check answers OK; any other code is logged
     * and gives false.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * -1 (BILLING_MANAGER_NOT_INITIALIZED) until setup has finished at least once.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Queries the billing library for in-app products and subscriptions and caches the results.
     */
    public void querySkuDetailsAsync(final List<String> inappSkuList, final List<String> subSkuList, final ProductDetailsResponseListener listener) {
        // The library takes one product type a query, so in-app ids are queried first and
        // subscription ids second, and both results are merged; as on the SkuDetails path, the
        // listener sees the last query's code. Every returned entry overwrites the cached entry
        // with the same id.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Builds one product list per type, since a single query here carries one type;
                // the in-app list is sent first when it has entries, otherwise the subscription
                // list.
                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
                List<QueryProductDetailsParams.Product> productlist  = new ArrayList<QueryProductDetailsParams.Product>();
                final List<QueryProductDetailsParams.Product> subproductlist  = new ArrayList<QueryProductDetailsParams.Product>();
                for (String name : inappSkuList) {
                    productlist.add(QueryProductDetailsParams.Product.newBuilder().setProductId(name).setProductType(BillingClient.ProductType.INAPP).build());
                }
                for (String name : subSkuList) {
                    subproductlist.add(QueryProductDetailsParams.Product.newBuilder().setProductId(name).setProductType(BillingClient.ProductType.SUBS).build());
                }

                // With ids ["coins"] and subIds [] the in-app list goes; with ids [] and subIds
                // ["vip"] the subscription list goes in this first query.
                params.setProductList(productlist.isEmpty() ? subproductlist : productlist);

                mBillingClient.queryProductDetailsAsync(
                    params.build(),
                    new ProductDetailsResponseListener() {
                        // Fields of the anonymous listener, so they survive across both queries
                        // when the same object is passed again for the subscription query.
                        List<ProductDetails> allProductDetails = new ArrayList<>();
                        // True when only one list has entries, meaning this first query is the
                        // only one; with ids ["coins"] and subIds ["vip"] it starts false and a
                        // second query follows.
                        boolean subsQueried = productlist.isEmpty() || subproductlist.isEmpty();

                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {

                            // A null result counts as empty so the merge and cache loop still run.
                            if (skuDetailsList == null) skuDetailsList = new ArrayList<>();
                            allProductDetails.addAll(skuDetailsList);
                            for (ProductDetails skuDetails : skuDetailsList)
                                productdetails.put(skuDetails.getProductId(), skuDetails);

                            // Reuses this listener for the subscription query so its results join
                            // allProductDetails; the flag is set first so the second response
                            // falls through to the caller.
                            if (!subsQueried) {
                                subsQueried = true;
                                mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subproductlist).build(), this);
                                return;
                            }
                            listener.onProductDetailsResponse(billingResult, allProductDetails);
                        }}
                );
            }
        });
    }

    /**
     * SkuDetails counterpart: the in-app query always runs, with the in-app list even when empty,
     * and the subscription query follows only when subSkuList has entries; results are merged and
     * cached in skudetails.
     */
    public void querySkuDetailsAsync(final List<String> inappSkuList, final List<String> subSkuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(inappSkuList).setType(BillingClient.SkuType.INAPP);

                mBillingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Declared final so the nested subscription listener can append to the
                            // same list.
                            final List<SkuDetails> allSkuDetails = new ArrayList<>();

                            if (skuDetailsList == null) skuDetailsList = new ArrayList<>();
                            allSkuDetails.addAll(skuDetailsList);
                            for (SkuDetails skuDetails : skuDetailsList)
                                skudetails.put(skuDetails.getSku(), skuDetails);

                            // No subscriptions requested: the caller gets the in-app result and
                            // its code directly.
                            if (subSkuList.size() <= 0) {
                                listener.onSkuDetailsResponse(billingResult, allSkuDetails);
                                return;
                            }

                            // Subscriptions need a second query; both results are merged.
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS);

                            mBillingClient.querySkuDetailsAsync(
                                params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> subSkuDetailsList) {
                                        if (subSkuDetailsList == null) subSkuDetailsList = new ArrayList<>();
                                        allSkuDetails.addAll(subSkuDetailsList);
                                        for (SkuDetails skuDetails : subSkuDetailsList)
                                            skudetails.put(skuDetails.getSku(), skuDetails);

                                        // The code passed on is the subscription query's, so an
                                        // in-app failure followed by a subscription success
                                        // reports OK.
                                        listener.onSkuDetailsResponse(billingResult, allSkuDetails);
                                    }
                                }
                            );
                        }
                    }
                );
            }
        });
    }

    /**
     * Unity entry point: jsonDic must hold "ids" and "subIds" as JSON arrays. The reply to
     * "__GetOnlineListResp" echoes every key the caller sent, plus "success" and, on success,
     * "products", a JSON object of product id to price and text details.
     */
    public static void GetOnlineList(String jsonDic) {
        Log.d(TAG, "call GetOnlineList: " + jsonDic);

        final Map<String, Object> paramDic = getAttachParamDic(jsonDic);
        // The casts rely on getAttachParamDic keeping JSON arrays as JSONArray values.
        JSONArray ids = (JSONArray)paramDic.get("ids");
        JSONArray subIds = (JSONArray)paramDic.get("subIds");

        // Nothing to query: replies with an empty "products" object and no "success" entry,
        // without touching the billing client.
        if (ids.length()<=0 && subIds.length()<=0)
        {
            Log.d(TAG, "GetOnlineList over no ids");
            paramDic.put("products", new JSONObject());
            clientCall("__GetOnlineListResp", paramDic);
            return;
        }

        List<String> strids = new ArrayList<>();
        List<String> substrids = new ArrayList<>();
        // Copies the JSON entries into the string lists the query methods take; a JSONException
        // ends the copy, keeping the entries already added.
        try {
            for (int i = 0; i < ids.length(); i++) {
                strids.add((String)ids.get(i));
            }
        } catch (JSONException e) {
        }
        try {
            for (int i = 0; i < subIds.length(); i++) {
                substrids.add((String)subIds.get(i));
            }
        } catch (JSONException e) {
        }

        // Both branches produce the same reply layout, so Unity does not see which billing API
        // answered.
        if (useProducts())
        {
            instance.querySkuDetailsAsync(strids, substrids,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> inventory) {
                        Log.d(TAG, "GetList: Query inventory finished.");
                        // Any non-OK code, which on the ProductDetails path comes from the last
                        // query run, fails the whole list with "success" false and no "products".
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "GetOnlineList fail: "+ billingResult.getDebugMessage());

                            if (paramDic != null) {
                                paramDic.put("success", false);
                                clientCall("__GetOnlineListResp", paramDic);
                            }
                            return;
                        }

                        JSONObject productsObj = new JSONObject();
                        try {
                            for (ProductDetails p : inventory) {
                                 productdetails.put(p.getProductId(), p);

                                JSONObject productObj = new JSONObject();
                                // Unity receives 2 for a subscription and 0 for any other product
                                // type.
                                productObj.put("productType", p.getProductType().equals(BillingClient.ProductType.SUBS) ? 2 : 0);

                                // A subscription has no one-time offer: its price is the first
                                // pricing phase of its first offer, the offer that callPay buys.
                                ProductDetails.PricingPhase phase = p.getProductType().equals(BillingClient.ProductType.SUBS) ? p.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0) : null;
                                productObj.put("priceString", phase != null ? phase.getFormattedPrice() : p.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                productObj.put("title", p.getTitle());
                                productObj.put("description", p.getDescription());
                                productObj.put("currencyCode", phase != null ? phase.getPriceCurrencyCode() : p.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                // Micros are the price times 1,000,000, so a price of 0.99 arrives
                                // as 990000.
                                productObj.put("localizedPrice", phase != null ? phase.getPriceAmountMicros() : p.getOneTimePurchaseOfferDetails().getPriceAmountMicros());

                                productsObj.put(p.getProductId(), productObj);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Getlist error: "+e.toString());
                        }


                        if (paramDic != null) {
                            paramDic.put("success", true);
                            paramDic.put("products", productsObj);
                            clientCall("__GetOnlineListResp", paramDic);
                        }

                        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                    }
                }
            );
        }
        else
        {

            instance.querySkuDetailsAsync(strids, substrids,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> inventory) {
                        Log.d(TAG, "GetList: Query inventory finished.");
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "GetOnlineList fail"+ billingResult.getDebugMessage());

                            if (paramDic != null) {
                                paramDic.put("success", false);
                                clientCall("__GetOnlineListResp", paramDic);
                            }
                            return;
                        }

                        JSONObject productsObj = new JSONObject();
                        try {
                            for (SkuDetails p : inventory) {
                                skudetails.put(p.getSku(), p);

                                JSONObject productObj = new JSONObject();
                                // Same type codes as the ProductDetails branch: 2 for
                                // subscriptions, 0 otherwise.
                                productObj.put("productType", p.getType().equals(BillingClient.ProductType.SUBS) ? 2 : 0);

                                // getPrice is the already formatted price text, matching
                                // getFormattedPrice on the other branch.
                                productObj.put("priceString", p.getPrice());
                                productObj.put("title", p.getTitle());
                                productObj.put("description", p.getDescription());
                                productObj.put("currencyCode", p.getPriceCurrencyCode());
                                productObj.put("localizedPrice", p.getPriceAmountMicros());

                                productsObj.put(p.getSku(), productObj);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Getlist error: "+e.toString());
                        }


                        if (paramDic != null) {
                            paramDic.put("success", true);
                            paramDic.put("products", productsObj);
                            clientCall("__GetOnlineListResp", paramDic);
                        }

                        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                    }
                }
            );
        }
    }
    /**
     * Base for callPay's one-off callback; sku holds the product id that onPurchasesUpdated looks
     * for among returned purchases, and the default callback does nothing.
     */
    public static class SkuPurchaseFinishListener {
        public String sku = "";
        public void onPurchasesUpdated(BillingResult result, Purchase info) {}
    }
    /**
     * Unity entry point: buys "productId" and answers once on "__callPayResp". The product must
     * already be cached by GetOnlineList, otherwise the answer is ITEM_UNAVAILABLE with "no
     * product".
     */
    public static void callPay(final String jsonDic) {
        Log.d(TAG, "call callPay: " + jsonDic);

        final Map<String, Object> paramDic = getAttachParamDic(jsonDic);

        String productId = (String)paramDic.get("productId");
        // Writes the value back so the reply carries "productId" under the same key even on the
        // early failure path.
        paramDic.put("productId", productId);

        // No flow starts: the reply goes out at once with ITEM_UNAVAILABLE.
        if (productId == null || productId.isEmpty()) {
            Log.d(TAG, "purchase fail no productId: " + jsonDic);

            paramDic.put("success", false);
            paramDic.put("code", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            paramDic.put("msg", "no productId");

            clientCall("__callPayResp", paramDic);
            return;
        }

        // Installed before the flow starts, because initiatePurchaseFlow may report
        // ITEM_UNAVAILABLE synchronously through onPurchasesUpdated.
        _skuPurchaseFinishListener = new SkuPurchaseFinishListener() {
            public void onPurchasesUpdated(BillingResult result, Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result.getResponseCode());
                // Covers user cancellation, library errors and the synthetic ITEM_UNAVAILABLE;
                // purchase may be null here, so it is not touched before returning.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    complain("Error purchasing: " + result.getDebugMessage());
                    if (paramDic != null) {
                        paramDic.put("success", false);
                        paramDic.put("code", result.getResponseCode());
                        paramDic.put("msg", result.getDebugMessage());

                        clientCall("__callPayResp", paramDic);
                    }
                    return;
                }

                Log.d(TAG, "Purchase successful.");

                // Only the first product of the purchase is reported; onPurchasesUpdated has
                // already checked that the purchase contains the requested id.
                String mProductId = useProducts() ? purchase.getProducts().get(0) : purchase.getSkus().get(0);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String mOrderId = purchase.getOrderId();
                    String mPurchaseData = purchase.getOriginalJson();
                    String mDataSignature = purchase.getSignature();
                    String mToken = purchase.getPurchaseToken();

                    // The last completed purchase is kept in the activity's private preferences so
                    // callReorder can replay it, for example after a restart, until
                    // callProductPayOver removes it.
                    SharedPreferences appdata = instance.mActivity.getPreferences(Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = appdata.edit();
                    editor.putString("PayMentLastProductId", mProductId);
                    editor.putString("PayMentLastOrderId",mOrderId);
                    editor.putString("PayMentLastPurchaseData",mPurchaseData);
                    editor.putString("PayMentLastDataSignature", mDataSignature);
                    editor.putString("PayMentLastToken", mToken);

                    // commit writes synchronously, so the purchase is stored before Unity is told
                    // about it.
                    editor.commit();

                    if (paramDic == null) return;
                    paramDic.put("success", true);
                    paramDic.put("productId", mProductId);
                    paramDic.put("OrderId", mOrderId);
                    paramDic.put("PurchaseData", mPurchaseData);
                    paramDic.put("DataSignature", mDataSignature);
                    paramDic.put("Token", mToken);
                    paramDic.put("code", result.getResponseCode());
                    paramDic.put("msg", result.getDebugMessage());
                }
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    String mOrderId = purchase.getOrderId();

                    if (paramDic == null) return;
                    paramDic.put("success", false);
                    paramDic.put("code", result.getResponseCode());
                    paramDic.put("msg", "purchase pending");
                    paramDic.put("pending", true);
                    paramDic.put("OrderId", mOrderId);

                    SharedPreferences appdata = instance.mActivity.getPreferences(Activity.MODE_PRIVATE);
                    // Copies the stored set, since the set returned by getStringSet must not be
                    // modified in place.
                    Set<String> curpendings = new HashSet<>(appdata.getStringSet("PayMentLastPending", new HashSet<String>()));
                    curpendings.add(mProductId);

                    instance.mActivity.getPreferences(Activity.MODE_PRIVATE).edit().putStringSet("PayMentLastPending", curpendings).commit();

                }
                else
                {
                    // Any other state fails with "code" holding the purchase state rather than a
                    // billing response code.
                    String mOrderId = purchase.getOrderId();

                    complain("Error purchasing: purchase.getPurchaseState(): "+ purchase.getPurchaseState());
                    if (paramDic == null) return;
                    paramDic.put("success", false);
                    paramDic.put("code", purchase.getPurchaseState());
                    paramDic.put("msg", "wrong pruchase state");
                    paramDic.put("OrderId", mOrderId);
                }


                clientCall("__callPayResp", paramDic);
            }
        };
        // Must be set before the flow launches so onPurchasesUpdated can match the returned
        // purchase to this request.
        _skuPurchaseFinishListener.sku = productId;
        instance.initiatePurchaseFlow(productId);
    }

    /**
     * Unity entry point after it has delivered a purchase: clears the saved purchase keys and
     * consumes the "Token" so the item can be bought again; nothing is sent back to Unity.
     */
    public static void callProductPayOver(String jsonDic) {
        Log.d(TAG, "call callPay: " + jsonDic);

        Map<String, Object> paramDic = getAttachParamDic(jsonDic);
        String mToken = (String)paramDic.get("Token");


        Log.d(TAG, "call callProductPayOver");

        // The saved purchase is cleared before, and regardless of, the consume result, so
        // callReorder stops replaying it right away.
        SharedPreferences.Editor editor = instance.mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.remove("PayMentLastProductId");
        editor.remove("PayMentLastOrderId");
        editor.remove("PayMentLastPurchaseData");
        editor.remove("PayMentLastDataSignature");
        editor.remove("PayMentLastToken");
        editor.remove("PayMentLastPurchasePrice");
        editor.remove("PayMentLastPruchaseCurrency");
        editor.commit();

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(mToken).build();


        // Calls the client directly rather than through executeServiceRequest, so no reconnect is
        // tried; the result is only logged.
        instance.mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(TAG, "Consumption finished. Purchase: ConsumeResponseListener" + billingResult.getResponseCode());
            }
        });

    }

    /**
     * Unity entry point: replays the purchase saved by callPay on "__callReorderResp" with code 0,
     * or answers code -1 "No product" when none is saved.
     */
    public static void callReorder() {
        Log.d(TAG, "call callReorder");

        // Parsing "{}" yields an empty map, giving a fresh reply map.
        Map<String, Object> paramDic = getAttachParamDic("{}");

        SharedPreferences appdata = instance.mActivity.getPreferences(Activity.MODE_PRIVATE);
        String mProductId = appdata.getString("PayMentLastProductId", "");
        String mOrderId = appdata.getString("PayMentLastOrderId", "");
        String mPurchaseData = appdata.getString("PayMentLastPurchaseData", "");
        String mDataSignature = appdata.getString("PayMentLastDataSignature", "");
        String mToken = appdata.getString("PayMentLastToken", "");

        if (mProductId != null && !mProductId.isEmpty() && paramDic != null) {
            paramDic.put("success", true);
            paramDic.put("productId", mProductId);
            paramDic.put("OrderId", mOrderId);
            paramDic.put("PurchaseData", mPurchaseData);
            paramDic.put("DataSignature", mDataSignature);
            paramDic.put("Token", mToken);
            paramDic.put("code", 0);
            paramDic.put("msg", "success");

            clientCall("__callReorderResp", paramDic);
            // Nulling the map marks the success reply as sent so the failure branch below is
            // skipped.
            paramDic = null;
        }

        if (paramDic != null) {
            paramDic.put("success", false);
            paramDic.put("code", -1);
            paramDic.put("msg", "No product");
            clientCall("__callReorderResp", paramDic);
        }

    }

    /**
     * Unity entry point: queries owned in-app purchases, reports the PURCHASED ones under "pids"
     * on "__callRestoreResp", and stores the ids of all other returned purchases as the new
     * pending set.
     */
    public static void callRestore() {
        Log.d(TAG, "call callRestore");

        final Map<String, Object> paramDic = getAttachParamDic("{}");

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis();

                PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // time is captured when the query starts, so this logs the round trip in
                        // milliseconds.
                        Log.i(TAG, "Querying purchases elapsed time: "+(System.currentTimeMillis() - time)+ "ms");
                        // Bad result code: report the failure and quit
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");

                            if (paramDic != null) {
                                paramDic.put("success", false);
                                paramDic.put("code", billingResult.getResponseCode());
                                paramDic.put("msg", billingResult.getDebugMessage());
                                clientCall("__callRestoreResp", paramDic);
                            }

                            return;
                        }
                        Log.d(TAG, "Query inventory was successful.");

                        Set<String> purchasepending = new HashSet<>();
                        try {
                            Set<String> pendings = instance.mActivity.getPreferences(Activity.MODE_PRIVATE).getStringSet("PayMentLastPending", new HashSet<String>());
                            // Purchased items are reported back; all others are stored as pending
                            JSONArray pids = new JSONArray();
                            // Each purchase is reported under its first product id with the same
                            // fields callPay sends, so Unity can treat restored and new purchases
                            // alike.
                            for (Purchase purchase : purchases) {
                                String productId = useProducts() ? purchase.getProducts().get(0) : purchase.getSkus().get(0);
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                    JSONObject obj = new JSONObject();
                                    obj.put("productId", productId);
                                    obj.put("OrderId", purchase.getOrderId());
                                    obj.put("PurchaseData", purchase.getOriginalJson());
                                    obj.put("DataSignature", purchase.getSignature());
                                    obj.put("Token", purchase.getPurchaseToken());
                                    pids.put(obj);

                                    Log.d(TAG, "Consume pruchase" + productId);
                                }
                                else
                                {
                                    purchasepending.add(productId);
                                }
                            }

                            // Replaces the whole stored pending set with this query's
                            // non-purchased ids, so ids that callPay stored and that are now
                            // purchased or gone drop out.
                            instance.mActivity.getPreferences(Activity.MODE_PRIVATE).edit().putStringSet("PayMentLastPending", purchasepending).commit();

                            if (paramDic != null) {
                                paramDic.put("success", true);
                                paramDic.put("pids", pids);
                                paramDic.put("code", 0);
                                paramDic.put("msg", "success");
                                clientCall("__callRestoreResp", paramDic);
                            }

                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Consumption fail." + e.getMessage());
                        }
                    }
                };

                // Only in-app purchases are queried on both API paths; owned subscriptions are not
                // reported.
                if (useProducts())
                    instance.mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesResponseListener);
                else
                    instance.mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);

            }
        };

        // Runs through executeServiceRequest, so a dropped connection is re-established before the
        // query.
        instance.executeServiceRequest(queryToExecute);

    }



    /**
     * Turns a JSON object string into a map of its top-level keys; nested arrays and objects stay
     * JSONArray and JSONObject. Unparsable input is logged and gives an empty map, so callers
     * always get a map, never null.
     */
    public static Map<String, Object> getAttachParamDic(String jsonDic) {
        Map<String, Object> dic = new HashMap<>();
        try {
            JSONObject jsonobj = new JSONObject(jsonDic);
            Iterator<String> it = jsonobj.keys();
            while(it.hasNext())
            {
                String key = it.next();
                dic.put(key, jsonobj.get(key));
            }
        } catch (JSONException e) {
            Log.d(TAG, "json error: "+e.getMessage());
        }

        return dic;
    }


    /**
     * JSONObject's map constructor serializes the values, so the nested JSONArray and JSONObject
     * entries put by the callers come out as nested JSON.
     */
    public static String getAttachParamString(Map<String, Object> dic) {
        JSONObject jsonobj = new JSONObject(dic);
        return jsonobj.toString();
    }


    /**
     * Every reply targets the Unity GameObject "IAP_CustomIAP", calling the method named by
     * functionName with one JSON string; a null map is sent as "{}".
     */
    public static void clientCall(String functionName , Map<String, Object> paramDic) {
        if (paramDic == null)
        {
            paramDic = new HashMap<>();
        }

        String param = getAttachParamString(paramDic);
        UnityPlayer.UnitySendMessage("IAP_CustomIAP",  functionName, param);
    }

    public static void complain(String message) {
        Log.e(TAG, "**** Pay Error: " + message);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String skuId) {
        // Runs once the client is connected: looks the id up in the cache for the active API and
        // launches the Play purchase sheet, whose outcome reaches onPurchasesUpdated.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow" + skuId);

                BillingFlowParams flowParams;
                if (useProducts())
                {
                    ProductDetails skuDetails = getProductDetails(skuId);
                    // An id not cached by GetOnlineList is reported as ITEM_UNAVAILABLE with a
                    // null list; onPurchasesUpdated takes its non-OK branch and calls the listener
                    // with a null purchase.
                    if (skuDetails == null) {
                        if (_skuPurchaseFinishListener != null) {
                            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).setDebugMessage("no product").build(), null);
                        }
                        return;
                    }
                    List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
                    BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails);
                    // A subscription is bought through its first offer, whose price GetOnlineList sends.
                    if (skuDetails.getProductType().equals(BillingClient.ProductType.SUBS))
                        productParams.setOfferToken(skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    paramsList.add(productParams.build());

                    flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();
                }
                else {
                    SkuDetails skuDetails = getSkuDetails(skuId);
                    if (skuDetails == null) {
                        if (_skuPurchaseFinishListener != null) {
                            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).setDebugMessage("no product").build(), null);
                        }
                        return;
                    }

                    // The SkuDetails path carries no offer token, so a subscription bought here
                    // uses the library's default for that product.
                    flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                }

                // Nothing is returned to the caller; success, cancel and error all arrive later
                // through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, flowParams);


            }
        });
    }

    /**
     * Runs the request on the UI thread when connected; otherwise reconnects and runs it on
     * success and on failure alike, so the request's own billing call is what meets a failed
     * connection. With no client left after _onDestroy the request is dropped silently.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null)
            return;
        if (mIsServiceConnected) {
            mActivity.runOnUiThread(runnable);
        } else {
            // If the billing service was disconnected, try to reconnect once.
            startServiceConnection(runnable, runnable);
        }
    }

    /**
     * Null for any id not returned by a ProductDetails query so far.
     */
    public static ProductDetails getProductDetails(String sku)
    {
        return productdetails.get(sku);
    }

    /**
     * Null for any id not returned by a SkuDetails query so far.
     */
    public static SkuDetails getSkuDetails(String sku)
    {
        return skudetails.get(sku);
    }

    /**
     * Routes the library's purchase result to the one waiting listener and then clears it, so each
     * callPay gets at most one answer. Results arriving with no listener waiting are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            if (_skuPurchaseFinishListener == null) {
                return;
            }
            for (Purchase purchase : purchases) {
                // Matches on the id stored by callPay; with purchases for ["coins", "gems"] and
                // sku "gems", the second purchase is delivered and the loop stops.
                if ( useProducts() ? purchase.getProducts().contains(_skuPurchaseFinishListener.sku) : purchase.getSkus().contains(_skuPurchaseFinishListener.sku) ) {
                    _skuPurchaseFinishListener.onPurchasesUpdated(billingResult, purchase);
                    _skuPurchaseFinishListener = null;
                    return;
                }
            }
        }
        else
        {
            if (_skuPurchaseFinishListener == null) {
                return;
            }
            // Error results carry no purchase, so the listener gets null and reports failure from
            // the billing code alone.
            _skuPurchaseFinishListener.onPurchasesUpdated(billingResult, null);
            _skuPurchaseFinishListener = null;
            return;
        }

        // Reached when an OK result held no purchase for the requested id: the listener is dropped
        // and Unity gets no "__callPayResp" for that request.
        _skuPurchaseFinishListener = null;
    }
}

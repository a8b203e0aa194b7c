/*
 * Runs PayClass under Robolectric against the billing store in the stubs and checks the replies
 * PayClass sends to Unity. The store, the recorded replies and PayClass's static caches all live
 * on across tests in one process, so setUp resets them before each test. Tests call PayClass's
 * static entry points in Unity's order: init first, and GetOnlineList before callPay. They read
 * the replies back from UnityPlayer.sent by method name. A purchase's outcome is arranged in Store
 * before the callPay that starts its flow. The test activity's SharedPreferences show what
 * PayClass keeps between calls.
 */
package com.prireren.customIap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives PayClass as Unity does and reads what Unity was sent. */
@RunWith(RobolectricTestRunner.class)
public class PayClassTest {
    /**
     * Four ids, but assertListed expects three products back, so one of them has no catalogue
     * entry under its type.
     */
    private static final String ALL = "{\"ids\":[\"coins_100\",\"no_ads\",\"unknown\"],\"subIds\":[\"vip_month\"]}";

    private Activity activity;

    @Before
    public void setUp() {
        Store.reset();
        UnityPlayer.sent.clear();
        // PayClass keeps these as statics, so without clearing them, products listed by one test
        // would let callPay find a product in the next and break the "no product" case.
        PayClass.useProductsCheck = false;
        PayClass._useProducts = false;
        PayClass.productdetails.clear();
        PayClass.skudetails.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PayClass reaches the activity, and with it the preferences read by preferences(), only
        // through this field.
        UnityPlayer.currentActivity = activity;
    }

    private static List<JSONObject> answers(String method) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        for (String line : UnityPlayer.sent) {
            // The line is split at most twice, so spaces inside the JSON message stay in the third
            // part; only messages to IAP_CustomIAP with this method name are kept, in sending
            // order.
            String[] parts = line.split(" ", 3);
            if (parts[0].equals("IAP_CustomIAP") && parts[1].equals(method)) {
                answers.add(new JSONObject(parts[2]));
            }
        }
        return answers;
    }

    private static JSONObject answer(String method) throws JSONException {
        List<JSONObject> answers = answers(method);
        // Fails, naming the method, unless exactly one such reply was sent, so a duplicate reply
        // fails as surely as a missing one.
        assertEquals(method, 1, answers.size());
        return answers.get(0);
    }

    private SharedPreferences preferences() {
        return activity.getPreferences(Activity.MODE_PRIVATE);
    }

    private static JSONObject buy(String productId, int purchaseState) throws JSONException {
        // The products must be listed first or callPay answers "no product"; the latest reply is
        // returned because a test may buy twice and earlier replies stay in sent.
        PayClass.GetOnlineList(ALL);
        Store.setNextFlow(productId, purchaseState);
        PayClass.callPay("{\"productId\":\"" + productId + "\"}");
        List<JSONObject> answers = answers("__callPayResp");
        return answers.get(answers.size() - 1);
    }

    @Test
    public void initSendsOnInitialized() throws JSONException {
        PayClass.init();
        answer("__OnInitialized");
    }

    @Test
    public void failedSetupIsTriedAgainAfterTenSeconds() throws JSONException {
        // Setup fails with code 3, then the store is switched to succeed so that a retry can; no
        // __OnInitialized is expected after 9 seconds of main-looper time, and exactly one at 10.
        Store.setSetupCode(3);
        PayClass.init();
        Store.setSetupCode(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, answers("__OnInitialized").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answer("__OnInitialized");
    }

    @Test
    public void supportAndSetupCodeComeFromTheBillingClient() {
        Store.setSetupCode(3);
        PayClass.init();
        // The setup code is expected back as given, and subscription support is expected to follow
        // the store's features at each call, since the feature is removed only after init.
        assertEquals(3, PayClass.instance.getBillingClientResponseCode());
        assertTrue(PayClass.instance.areSubscriptionsSupported());
        Store.removeFeature(BillingClient.FeatureType.SUBSCRIPTIONS);
        assertFalse(PayClass.instance.areSubscriptionsSupported());
    }

    private static void assertListed(JSONObject answer) throws JSONException {
        assertTrue(answer.getBoolean("success"));
        JSONObject products = answer.getJSONObject("products");
        assertEquals(3, products.length());
        JSONObject coins = products.getJSONObject("coins_100");
        assertEquals(0, coins.getInt("productType"));
        assertEquals("$0.99", coins.getString("priceString"));
        assertEquals("100 Coins", coins.getString("title"));
        assertEquals("A bag of 100 coins", coins.getString("description"));
        assertEquals("USD", coins.getString("currencyCode"));
        // Prices are compared in micros: $0.99 is 990000 and $2.99 is 2990000; productType is
        // expected as 0 for the in-app coins_100 and 2 for the subscription vip_month.
        assertEquals(990000, coins.getLong("localizedPrice"));
        JSONObject vip = products.getJSONObject("vip_month");
        assertEquals(2, vip.getInt("productType"));
        assertEquals("$2.99", vip.getString("priceString"));
        assertEquals(2990000, vip.getLong("localizedPrice"));
    }

    @Test
    public void getOnlineListSendsTheProducts() throws JSONException {
        PayClass.init();
        PayClass.GetOnlineList(ALL);
        assertListed(answer("__GetOnlineListResp"));
    }

    @Test
    public void getOnlineListThroughSkuDetails() throws JSONException {
        // Without PRODUCT_DETAILS the ids go through the SkuDetails queries, and assertListed
        // expects the very same reply as on the product-details path.
        Store.removeFeature(BillingClient.FeatureType.PRODUCT_DETAILS);
        PayClass.init();
        PayClass.GetOnlineList(ALL);
        assertListed(answer("__GetOnlineListResp"));
    }

    @Test
    public void getOnlineListWithNoIdsSendsNoProducts() throws JSONException {
        PayClass.init();
        // Empty id lists are expected to give an empty products object rather than no reply.
        PayClass.GetOnlineList("{\"ids\":[],\"subIds\":[]}");
        assertEquals(0, answer("__GetOnlineListResp").getJSONObject("products").length());
    }

    @Test
    public void callPayWithoutProductIdOrUnlistedIdIsUnavailable() throws JSONException {
        // GetOnlineList is never called here, so coins_100 is not listed; both replies are
        // expected with code 4, ITEM_UNAVAILABLE in the store, told apart only by msg.
        PayClass.init();
        PayClass.callPay("{}");
        PayClass.callPay("{\"productId\":\"coins_100\"}");
        List<JSONObject> answers = answers("__callPayResp");
        assertEquals(2, answers.size());
        assertEquals("no productId", answers.get(0).getString("msg"));
        assertEquals("no product", answers.get(1).getString("msg"));
        for (JSONObject answer : answers) {
            assertFalse(answer.getBoolean("success"));
            assertEquals(4, answer.getInt("code"));
        }
    }

    @Test
    public void callPayUnpaidIsCanceled() throws JSONException {
        PayClass.init();
        PayClass.GetOnlineList(ALL);
        // No setNextFlow, so the store ends this flow as USER_CANCELED and the reply is expected
        // with code 1.
        PayClass.callPay("{\"productId\":\"coins_100\"}");
        JSONObject answer = answer("__callPayResp");
        assertFalse(answer.getBoolean("success"));
        assertEquals(1, answer.getInt("code"));
    }

    @Test
    public void callPayPurchasedIsSavedForCallReorder() throws JSONException {
        PayClass.init();
        JSONObject paid = buy("coins_100", Purchase.PurchaseState.PURCHASED);
        assertTrue(paid.getBoolean("success"));
        assertEquals("coins_100", paid.getString("productId"));
        assertFalse(paid.getString("OrderId").isEmpty());
        assertFalse(paid.getString("DataSignature").isEmpty());
        // Token is expected to be the purchaseToken inside PurchaseData, the purchase's own JSON;
        // callReorder is then expected to report that same purchase with code 0.
        assertEquals(paid.getString("Token"), new JSONObject(paid.getString("PurchaseData")).getString("purchaseToken"));

        PayClass.callReorder();
        JSONObject reorder = answer("__callReorderResp");
        assertEquals(0, reorder.getInt("code"));
        assertEquals(paid.getString("Token"), reorder.getString("Token"));
        assertEquals(paid.getString("OrderId"), reorder.getString("OrderId"));
    }

    @Test
    public void callPayBuysASubscription() throws JSONException {
        PayClass.init();
        JSONObject paid = buy("vip_month", Purchase.PurchaseState.PURCHASED);
        assertTrue(paid.getBoolean("success"));
        assertEquals("vip_month", paid.getString("productId"));
    }

    @Test
    public void callPayPendingKeepsTheIdAsPending() throws JSONException {
        PayClass.init();
        JSONObject pending = buy("no_ads", Purchase.PurchaseState.PENDING);
        assertFalse(pending.getBoolean("success"));
        assertTrue(pending.getBoolean("pending"));
        // A pending purchase is expected to fail with pending true and to leave its id in the
        // PayMentLastPending set of the activity's preferences.
        assertEquals(Collections.singleton("no_ads"), preferences().getStringSet("PayMentLastPending", null));
    }

    @Test
    public void callProductPayOverClearsAndConsumesThePurchase() throws JSONException {
        PayClass.init();
        String token = buy("coins_100", Purchase.PurchaseState.PURCHASED).getString("Token");
        // The store forgets a purchase only when it is consumed, so the empty callReorder (code
        // -1, "No product") and the empty callRestore that follow show that this token was
        // consumed.
        PayClass.callProductPayOver("{\"Token\":\"" + token + "\"}");

        PayClass.callReorder();
        JSONObject reorder = answer("__callReorderResp");
        assertFalse(reorder.getBoolean("success"));
        assertEquals(-1, reorder.getInt("code"));
        assertEquals("No product", reorder.getString("msg"));

        PayClass.callRestore();
        assertEquals(0, answer("__callRestoreResp").getJSONArray("pids").length());
    }

    @Test
    public void callRestoreListsPurchasedAndReplacesThePendingSet() throws JSONException {
        PayClass.init();
        // The seeded "old" id is expected to be replaced, not merged; only the PURCHASED coins_100
        // appears in pids, while the PENDING no_ads lands only in the set.
        preferences().edit().putStringSet("PayMentLastPending", Collections.singleton("old")).commit();
        String token = buy("coins_100", Purchase.PurchaseState.PURCHASED).getString("Token");
        buy("no_ads", Purchase.PurchaseState.PENDING);
        PayClass.callRestore();

        JSONObject restore = answer("__callRestoreResp");
        assertTrue(restore.getBoolean("success"));
        assertEquals(1, restore.getJSONArray("pids").length());
        JSONObject owned = restore.getJSONArray("pids").getJSONObject(0);
        assertEquals("coins_100", owned.getString("productId"));
        assertEquals(token, owned.getString("Token"));
        assertEquals(new HashSet<>(Collections.singleton("no_ads")), preferences().getStringSet("PayMentLastPending", null));
    }

    @Test
    public void onDestroyDropsLaterRequests() throws JSONException {
        PayClass.init();
        PayClass.onDestroy();
        PayClass.callRestore();
        // After onDestroy, no reply at all is expected, not even a failure.
        assertEquals(0, answers("__callRestoreResp").size());
    }
}

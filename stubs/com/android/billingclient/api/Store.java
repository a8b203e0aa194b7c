// Stand-in for Google Play's store, the billing service behind every BillingClient: not the real
// service. One store serves the whole process; its catalogue is catalogue.json beside this file.
// A purchase flow answers unpaid (USER_CANCELED) unless a test's own call sets how it ends.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {
    static final List<JSONObject> catalogue = new ArrayList<>();
    static final Set<String> features = new HashSet<>();
    static final Map<String, Integer> nextFlows = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static int setupCode;
    private static int orders;

    static {
        try (InputStream in = Store.class.getResourceAsStream("catalogue.json")) {
            JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                catalogue.add(items.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
        reset();
    }

    private Store() {
    }

    /** Test set-up: nothing owned, setup answers OK, subscriptions and product details supported. */
    public static void reset() {
        features.clear();
        features.add(BillingClient.FeatureType.SUBSCRIPTIONS);
        features.add(BillingClient.FeatureType.PRODUCT_DETAILS);
        nextFlows.clear();
        owned.clear();
        setupCode = BillingClient.BillingResponseCode.OK;
    }

    /** Test set-up: the response code that each later setup answers. */
    public static void setSetupCode(int code) {
        setupCode = code;
    }

    /** Test set-up: takes a feature away (no PRODUCT_DETAILS sends PayClass down the SkuDetails path). */
    public static void removeFeature(String feature) {
        features.remove(feature);
    }

    /** Test set-up: the next purchase flow of productId ends in this Purchase.PurchaseState. */
    public static void setNextFlow(String productId, int purchaseState) {
        nextFlows.put(productId, purchaseState);
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** The catalogue entry with this id under this type, or null. */
    static JSONObject find(String productId, String type) {
        for (JSONObject item : catalogue) {
            if (item.optString("productId").equals(productId) && item.optString("type").equals(type)) {
                return item;
            }
        }
        return null;
    }

    /** Makes a purchase of the item in the given state and keeps it as owned. */
    static Purchase buy(JSONObject item, int purchaseState) {
        orders++;
        try {
            JSONObject json = new JSONObject()
                .put("orderId", String.format("GPA.%04d-%04d", orders / 10000, orders % 10000))
                .put("productId", item.getString("productId"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", purchaseState)
                .put("purchaseToken", UUID.randomUUID().toString());
            // The signature is a plain SHA-256 digest of the purchase JSON, so no key stands
            // behind it; Google Play signs purchase data with the app's RSA key.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(json.toString().getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(digest), item.getString("type"));
            owned.add(purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Purchase> owned(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(type)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }
}

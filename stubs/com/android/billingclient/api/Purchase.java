// Stand-in for Google Play Billing's Purchase: not the real library, only what PayClass calls.
// The store makes it from its own JSON and signature.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;
    private final String signature;
    /** The product type (inapp or subs) that the purchase is queried under. */
    final String type;

    Purchase(JSONObject json, String signature, String type) {
        this.json = json;
        this.signature = signature;
        this.type = type;
    }

    public List<String> getProducts() {
        // Always exactly one product here; a library purchase may list several.
        return Collections.singletonList(json.optString("productId"));
    }

    public List<String> getSkus() {
        return getProducts();
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getSignature() {
        return signature;
    }
}

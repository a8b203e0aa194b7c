// Stand-in for Google Play Billing's SkuDetails: not the real library, only what PayClass calls.
// It reads one entry of the store's catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    final JSONObject item;

    SkuDetails(JSONObject item) {
        this.item = item;
    }

    public String getSku() {
        return item.optString("productId");
    }

    public String getType() {
        return item.optString("type");
    }

    public String getTitle() {
        return item.optString("title");
    }

    public String getDescription() {
        return item.optString("description");
    }

    public String getPrice() {
        return item.optString("formattedPrice");
    }

    public String getPriceCurrencyCode() {
        return item.optString("currencyCode");
    }

    public long getPriceAmountMicros() {
        return item.optLong("priceMicros");
    }
}

// Stand-in for Google Play Billing's ProductDetails: not the real library, only what PayClass calls.
// It reads one entry of the store's catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

public class ProductDetails {
    final JSONObject item;

    ProductDetails(JSONObject item) {
        this.item = item;
    }

    public String getProductId() {
        return item.optString("productId");
    }

    public String getProductType() {
        return item.optString("type");
    }

    public String getTitle() {
        return item.optString("title");
    }

    public String getDescription() {
        return item.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return item.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return item.optString("currencyCode");
        }

        public long getPriceAmountMicros() {
            return item.optLong("priceMicros");
        }
    }
}

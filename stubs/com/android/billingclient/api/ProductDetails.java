// Stand-in for Google Play Billing's ProductDetails: not the real library, only what PayClass calls.
// It reads one entry of the store's catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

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

    private boolean isSubscription() {
        return getProductType().equals(BillingClient.ProductType.SUBS);
    }

    /** Null for a subscription, as in the library. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return isSubscription() ? null : new OneTimePurchaseOfferDetails();
    }

    /** Null for an in-app product; a subscription has one offer, its base plan at one price. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return isSubscription() ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public class SubscriptionOfferDetails {
        public String getOfferToken() {
            // Made from the product id; the library's offer token is an opaque string from Play.
            return getProductId() + ":base";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public class PricingPhase extends OneTimePurchaseOfferDetails {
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

// Stand-in for Google Play Billing's BillingFlowParams: not the real library, only what PayClass calls.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class BillingFlowParams {
    /** The catalogue entry of the product to buy. */
    JSONObject item;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry is kept; the library keeps the whole list.
            params.item = list.get(0).productDetails.item;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.item = skuDetails.item;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                // launchBillingFlow never reads the offer token; the library uses it to pick the
                // subscription offer that is bought.
                params.offerToken = offerToken;
                return this;
            }

            /** A subscription is bought through one of its offers, so it needs an offer token. */
            public ProductDetailsParams build() {
                if (params.productDetails.getSubscriptionOfferDetails() != null && params.offerToken == null) {
                    throw new IllegalArgumentException("offerToken is required for subscriptions.");
                }
                return params;
            }
        }
    }
}

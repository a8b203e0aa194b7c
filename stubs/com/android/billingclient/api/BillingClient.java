// Stand-in for Google Play Billing's BillingClient: not the real library, only what PayClass calls.
// Every client talks to the one Store; listeners are called directly, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    public static Builder newBuilder(Context context) {
        // The context is ignored; the library needs it to reach the Play billing service.
        return new Builder();
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.purchasesUpdatedListener = listener;
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // The outcome comes from Store.setupCode at once; no client here ever calls
        // onBillingServiceDisconnected, which the library calls when its link to the service
        // drops.
        ready = Store.setupCode == BillingResponseCode.OK;
        listener.onBillingSetupFinished(Store.result(Store.setupCode, ready ? "" : "Billing setup failed"));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * This method and the calls below ignore ready, so they answer after a failed setup or
     * endConnection too; the library answers SERVICE_DISCONNECTED then.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (Store.features.contains(feature)) {
            return Store.result(BillingResponseCode.OK, "");
        }
        return Store.result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            JSONObject item = Store.find(product.productId, product.productType);
            if (item != null) {
                found.add(new ProductDetails(item));
            }
        }
        listener.onProductDetailsResponse(Store.result(BillingResponseCode.OK, ""), found);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject item = Store.find(sku, params.type);
            if (item != null) {
                found.add(new SkuDetails(item));
            }
        }
        listener.onSkuDetailsResponse(Store.result(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Integer state = Store.nextFlows.remove(params.item.optString("productId"));
        if (state == null) {
            purchasesUpdatedListener.onPurchasesUpdated(Store.result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            Purchase purchase = Store.buy(params.item, state);
            purchasesUpdatedListener.onPurchasesUpdated(Store.result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return Store.result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.productType, listener);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(Store.result(BillingResponseCode.OK, ""), Store.owned(skuType));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Purchase purchase : Store.owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                Store.owned.remove(purchase);
                listener.onConsumeResponse(Store.result(BillingResponseCode.OK, ""), params.purchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(Store.result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
    }
}

/*
 * Connects billing setup to a product lookup. When the billing client reports a successful
 * connection, it asks for the details of the single in-app product whose id it was given. It
 * passes the answer to a SkuDetailsListener, which reads the product id and PremiumActivity back
 * from this object.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

class BillingSetupListener implements BillingClientStateListener {

    final String productId;
    final PremiumActivity premiumActivity;

    BillingSetupListener(PremiumActivity activity, String productId) {
        this.premiumActivity = activity;
        this.productId = productId;
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Response code 0 is success. On any other code no query is made, so skuDetails stays null
        // and the price text keeps the empty value PremiumActivity set.
        if (billingResult.getResponseCode() == 0) {
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList);
            builder.setType("inapp");
            premiumActivity.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsListener(this));
        }
    }
}

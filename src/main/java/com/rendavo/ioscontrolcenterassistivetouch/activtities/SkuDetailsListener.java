/*
 * Receives product details for the premium purchase and passes them to PremiumActivity through the
 * BillingSetupListener it holds. Each returned item becomes the activity's skuDetails. The item
 * matching the requested product id has its price and currency code written to the price text
 * view.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rendavo.ioscontrolcenterassistivetouch.R;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {
    final BillingSetupListener billingListener;

    SkuDetailsListener(BillingSetupListener listener) {
        this.billingListener = listener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            // A successful response with a null list changes nothing, so skuDetails stays null and
            // the buy button does nothing.
            if (skuDetailsList == null) {
                return;
            }

            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price_currency_code = skuDetails.getPriceCurrencyCode();
                String price = skuDetails.getPrice();
                // Set for each item before the id is compared, so the last item in the list is the
                // one kept.
                billingListener.premiumActivity.skuDetails = skuDetails;
                if (billingListener.productId.equals(sku)) {
                    ((TextView)billingListener.premiumActivity.findViewById(R.id.txt_money)).setText(price + " " + price_currency_code);
                }

            }
        }
    }
}

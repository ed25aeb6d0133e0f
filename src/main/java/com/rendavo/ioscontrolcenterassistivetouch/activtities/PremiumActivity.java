/*
 * Sells the premium upgrade as a single in-app product through the Play Billing library. onCreate
 * builds the BillingClient and connects with a BillingSetupListener, which queries the product;
 * through SkuDetailsListener it fills skuDetails and the price text. Tapping the buy text launches
 * the billing flow with those details, and the outcome returns to onPurchasesUpdated. A completed
 * or already-owned purchase sets the purchase flag in saved settings and shows a notice whose
 * button closes the screen.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.OneButtonDialog;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import java.util.List;

public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    BillingClient billingClient;
    /**
     * Filled in asynchronously by SkuDetailsListener. It stays null until the product query
     * succeeds, and until then launchBillingFlow returns without doing anything.
     */
    SkuDetails skuDetails;

    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        }
    };

    /**
     * Saves the premium flag before showing anything, so the unlock persists even when the
     * activity is finishing and the dialog is skipped.
     */
    private void unlockPremium() {
        ControlCenterSettings settings = new ControlCenterSettings();
        settings = settings.load(PremiumActivity.this);
        settings.setPurchase(true);
        settings.save();

        OneButtonDialog dialog = new OneButtonDialog(PremiumActivity.this, getString(R.string.premium), getString(R.string.notice_premium));
        dialog.setListener(() -> {
            finish();
        });
        if (!isFinishing())
            dialog.show();
    }

    private void launchBillingFlow() {
        if (skuDetails == null)
            return;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams billingFlowParams = builder.build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This text view acts as the buy button.
        findViewById(R.id.textView31).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow();
            }
        });
        ((TextView)findViewById(R.id.txt_money)).setText("");

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires enablePendingPurchases before build() will succeed.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        // ct_a_a_1 is both the product id queried and the id SkuDetailsListener matches when
        // showing the price.
        billingClient.startConnection(new BillingSetupListener(this, "ct_a_a_1"));
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PremiumActivity.class);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 with a null purchase list does nothing, and codes other than 0, 1 and 7 are not
        // acted on.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // The user cancelled the purchase flow; nothing to do.
        } else if (billingResult.getResponseCode() == 7) {
            // The item is already owned.
            unlockPremium();
        }
    }

    void handlePurchase(Purchase purchase) {
        // 1: the purchase is completed
        if (purchase.getPurchaseState() == 1) {
            unlockPremium();
            // Play refunds purchases that are never acknowledged. Premium is unlocked first, so
            // the asynchronous acknowledgement does not delay the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }
}

/*
 * Opens the premium screen from the main screen and feeds it billing results directly through
 * onPurchasesUpdated. A result with response code 1, the billing library's user-cancelled code,
 * and no purchases changes nothing. A result with code 0 and a purchased, unacknowledged item
 * saves the premium flag and shows the premium notice, and OK then closes the screen. The test
 * also checks that the purchase reaches other screens: the main screen hides its premium icon when
 * it comes back, and the splash screen loads no interstitial ad and opens the main screen within
 * 2.2 seconds.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;

public class PremiumActivityTest extends AppTest {

    /**
     * Builds a billing result that carries only a response code, which is all the purchase
     * callback needs here.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void unpaidShowsNoPriceAndAHandedPurchaseUnlocksPremium() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApps(9);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivity.createHomeIntent(app)).setup();
        main.get().findViewById(R.id.img_premium).performClick();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        // Main is paused and stopped behind the premium screen so that its later restart goes
        // through its resume path.
        main.pause().stop();

        // billing unavailable: no price, and buying does nothing
        assertEquals("", ((TextView) premium.findViewById(R.id.txt_money)).getText().toString());
        premium.findViewById(R.id.textView31).performClick();
        premium.onPurchasesUpdated(result(1), null);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ControlCenterSettings.load(app).isPurchase());

        // In the billing library, purchaseState 1 means purchased, and acknowledged false marks a
        // purchase not yet acknowledged.
        Purchase purchase = new Purchase("{\"productId\":\"ct_a_a_1\",\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":false}", "");
        premium.onPurchasesUpdated(result(0), Collections.singletonList(purchase));
        idle();
        assertTrue(ControlCenterSettings.load(app).isPurchase());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(premium.getString(R.string.notice_premium), ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
        dialog.findViewById(R.id.txt_ok).performClick();
        assertTrue(premium.isFinishing());

        main.restart().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.img_premium).getVisibility());

        // no ads: the splash loads no interstitial and goes on to the main screen sooner
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(splash.interstitialAd);
        // 2200 ms of main looper time must be enough for the splash to start the main screen when
        // no ad is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

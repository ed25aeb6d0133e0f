/*
 * Launch screen that rewrites saved assistive touch control ids, decides whether to show an
 * interstitial ad, animates the logo upward and then opens the home screen. A purchase or an
 * active trial turns ads off and shortens the animation and the wait. With ads on, home is opened
 * by the load-failure callback, by the close callback after a shown ad, or by the deadline timer.
 * isFinishing checks and adStartTime set to 0 keep these paths from opening it twice.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

public class SplashActivity extends AppCompatActivity {

    InterstitialAd interstitialAd;
    long adStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Defaults with ads: a 2200 ms logo animation and a 5000 ms wait before the timer acts.
        // Without ads these become 1200 and 2200.
        long startDuration = 2200;
        long stopDuration = 5000;

        // Used only for the purchase check below; a null result counts as not purchased, so ads
        // stay on.
        ControlCenterSettings controlCenterSettings = ControlCenterSettings.load(SplashActivity.this);

        {
            // each item's control id becomes the id of the main-grid cell at its place
            AssistiveTouchSettings settings = AssistiveTouchSettings.load(SplashActivity.this);
            // With nothing loaded there is nothing to rewrite, so nothing is saved.
            if (settings != null) {
                // The control id is derived from the default grid, not the old value, so repeated
                // launches give the same result and load keeps accepting the saved menu.
                AssistiveTouchSettings grid = new AssistiveTouchSettings();
                grid.createItems();
                // Indexes the default grid by the saved list's positions, so the saved list must
                // not be longer than the default grid. For example, with 8 saved items, item 3
                // takes default item 3's control id whatever it held before.
                for (int i = 0; i < settings.getItemStructures().size(); i++) {
                    settings.getItemStructures().get(i).setControlId(grid.getItemStructures().get(i).getControlId());
                }
                settings.save();
            }
        }

        boolean ads = true;
        if (controlCenterSettings != null) {
            // Because || short-circuits, the trial check runs only when isPurchase is false.
            if (controlCenterSettings.isPurchase() || new DeviceHelper(this).isTrialActive()) {
                ads = false;
            }
        }

        if (!ads) {
            startDuration = 1200;
            stopDuration = 2200;
        } else {
            // Marks when loading began, for the 3000 ms check in onAdLoaded.
            adStartTime = System.currentTimeMillis();
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitialAd.loadAd(adRequest);


            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // If the timer has already opened home and finished, this returns so home is
                    // not opened a second time.
                    if (isFinishing()) {
                        return;
                    }
                    startActivity(MainActivity.createHomeIntent(SplashActivity.this));
                    finish();
                }

                @Override
                public void onAdLoaded() {
                    // Example: a load that finishes 3500 ms after adStartTime is shown right away.
                    // A load that finishes at 2000 ms does nothing here, and the timer at 5000 ms
                    // shows it if it is still loaded.
                    super.onAdLoaded();
                    if (isFinishing()) {
                        return;
                    }
                    // show() is called here only after more than 3000 ms. Zeroing adStartTime makes
                    // the timer below stop instead of navigating too.
                    if (System.currentTimeMillis() - adStartTime > 3000) {
                        interstitialAd.show();
                        adStartTime = 0;
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Records the close time in MainActivity's static lastAdShownTime before
                    // moving on.
                    MainActivity.lastAdShownTime = System.currentTimeMillis();
                    // Needs no isFinishing check, because a close follows a show(), and every
                    // show() happens only after such a check passed.
                    startActivity(MainActivity.createHomeIntent(SplashActivity.this));
                    finish();
                }

            });
        }

        // The screen height in pixels sets how far the logo travels.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ImageView imageView = findViewById(R.id.imageView);

        imageView.setVisibility(View.INVISIBLE);

        // The logo moves from 500 px below its laid-out place to half the screen height above it.
        // On a 2000 px tall screen, that is from +500 to -1000. fillAfter keeps it at the end.
        Animation animation = new TranslateAnimation(0, 0, 500, -height / 2);
        animation.setDuration(startDuration);
        // The 800 ms offset delays the start. With ads, the move ends at 3000 ms, before the 5000
        // ms deadline. Without ads, it ends at 2000 ms, before the 2200 ms deadline.
        animation.setStartOffset(800);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        imageView.startAnimation(animation);

        // Deadline timer: after stopDuration it either shows a loaded ad or opens home.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (interstitialAd != null) {
                    // Zero means show() was already called, so the callback above navigates
                    // instead.
                    if (adStartTime == 0) {
                        return;
                    }
                    // An ad that loaded within 3000 ms was not shown by onAdLoaded, so it is shown
                    // here.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        adStartTime = 0;
                        return;
                    }
                }
                // Reached when ads are off, or when isLoaded() returned false by the deadline.
                startActivity(MainActivity.createHomeIntent(SplashActivity.this));
                finish();
            }
        }, stopDuration);
    }

}

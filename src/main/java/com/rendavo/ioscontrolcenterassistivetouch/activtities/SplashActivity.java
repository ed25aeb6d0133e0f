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

import com.google.android.gms.ads.n.d_2;
import com.google.android.gms.ads.n.f_2;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

public class SplashActivity extends AppCompatActivity {

    f_2 interstitialAd;
    long adStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Timings with ads: a 2200 ms animation and a 5000 ms fallback timer. They drop to 1200
        // and 2200 ms when ads are off.
        long startDuration = 2200;
        long stopDuration = 5000;

        ControlCenterSettings controlCenterSettings = ControlCenterSettings.load(SplashActivity.this);

        {
            // each item's control id becomes its device item's id plus 10
            AssistiveTouchSettings settings = AssistiveTouchSettings.load(SplashActivity.this);
            if (settings != null) {
                // Requires the device list to have at least as many entries as the item list. The
                // control id is derived from the device id, not the old value, so repeated
                // launches give the same result, for example 3 becomes 13.
                for (int i = 0; i < settings.getItemStructures().size(); i++) {
                    settings.getItemStructures().get(i).setControlId(settings.getDeviceItemStructures().get(i).getControlId() + 10);
                }
                settings.save();
            }
        }

        boolean ads = true;
        // A missing ControlCenterSettings keeps ads on. Purchase or an active trial turns them
        // off.
        if (controlCenterSettings != null) {
            if (controlCenterSettings.isPurchase() || new DeviceHelper(this).isTrialActive()) {
                ads = false;
            }
        }

        if (!ads) {
            startDuration = 1200;
            stopDuration = 2200;
        } else {
            adStartTime = System.currentTimeMillis();
            interstitialAd = new f_2(this);
            interstitialAd.a("ca-app-pub-0000000000000000/0000000000");

            d_2 adRequest = new d_2.a_2()
                    .a();

            interstitialAd.a(adRequest);


            interstitialAd.a(new com.google.android.gms.ads.b_2() {
                @Override
                public void a(int i) {
                    super.a(i);
                    if (isFinishing()) {
                        return;
                    }
                    startActivity(MainActivity.createHomeIntent(SplashActivity.this));
                    finish();
                }

                @Override
                public void d() {
                    super.d();
                    if (isFinishing()) {
                        return;
                    }
                    // c() is called here only after more than 3000 ms. Zeroing adStartTime makes
                    // the timer below stop instead of navigating too.
                    if (System.currentTimeMillis() - adStartTime > 3000) {
                        interstitialAd.c();
                        adStartTime = 0;
                    }
                }

                @Override
                public void a() {
                    super.a();
                    // Records when MainActivity.lastAdShownTime was last set, then goes home.
                    MainActivity.lastAdShownTime = System.currentTimeMillis();
                    startActivity(MainActivity.createHomeIntent(SplashActivity.this));
                    finish();
                }

            });
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        imageView.setVisibility(View.INVISIBLE);

        // Moves from 500 px below the start to half the screen height above it. For example, a
        // height of 2000 ends at -1000.
        Animation animation = new TranslateAnimation(0, 0, 500, -height / 2);
        animation.setDuration(startDuration);
        animation.setStartOffset(800);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        imageView.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A callback may already have navigated, so the timer must not start MainActivity
                // a second time.
                if (isFinishing()) {
                    return;
                }
                if (interstitialAd != null) {
                    // Zero means c() was already called, so the callback above navigates instead.
                    if (adStartTime == 0) {
                        return;
                    }
                    if (interstitialAd.a()) {
                        interstitialAd.c();
                        adStartTime = 0;
                        return;
                    }
                }
                // Reached when ads are off, or when a() returned false by the deadline.
                startActivity(MainActivity.createHomeIntent(SplashActivity.this));
                finish();
            }
        }, stopDuration);
    }

}

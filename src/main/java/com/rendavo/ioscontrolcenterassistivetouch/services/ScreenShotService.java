/*
 * Shows a temporary full-screen preview of the image at the static screenshotPath, with buttons to
 * open, crop, edit or share it. onCreate sets isRunning, adds the overlay, loads the image, then
 * wires the buttons and a 3 s auto-dismiss timer. The background tap, the open, crop, edit and
 * share buttons, and the timer all end in onDestroy. onDestroy removes the overlay and stops the
 * service once, guarded by isRunning. Open and share pass the file to other apps as a FileProvider
 * URI on API 24 and later, and as a file URI below that.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.CropScreenShotActivity;

import java.io.File;

public class ScreenShotService extends Service {

    /**
     * Must be set before the service is created; loadScreenshot and each button action read it.
     */
    public static String screenshotPath;
    /**
     * Static so other code can check whether a preview is showing; true from onCreate until the
     * first onDestroy.
     */
    public static boolean isRunning = false;
    ConstraintLayout rootView;
    Handler handler;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        isRunning = true;
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rootView = (ConstraintLayout) View.inflate(this, R.layout.layout_screen_shot, null);
        // The window takes touches but never key focus, so the keyboard and back key stay with the
        // app underneath. API 26 and later require TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);
        else
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        try {
            // A refused overlay is ignored. The image load and the timer still run, and removeView
            // in onDestroy then fails inside its own catch.
            windowManager.addView(rootView, layoutParams);
        } catch (WindowManager.BadTokenException e) {
        }
        loadScreenshot();
        setupClickListeners();
    }

    private void loadScreenshot() {
        // With a null or empty path or a missing file, the image view stays as the layout defines
        // it.
        if (screenshotPath != null && !screenshotPath.isEmpty()) {
            File imgFile = new File(screenshotPath);

            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                ImageView myImage = rootView.findViewById(R.id.img_screenshot);
                myImage.setImageBitmap(myBitmap);
            }
        }
    }

    private void setupClickListeners() {
        // Tapping the background dismisses the preview.
        rootView.findViewById(R.id.ct_root).setOnClickListener(view -> onDestroy());
        rootView.findViewById(R.id.img_screenshot).setOnClickListener(view -> openImage());
        rootView.findViewById(R.id.img_crop).setOnClickListener(view -> cropImage());
        rootView.findViewById(R.id.img_brush).setOnClickListener(view -> brushImage());
        rootView.findViewById(R.id.img_share).setOnClickListener(view -> shareImage());

        handler = new Handler();
        // Dismisses automatically 3000 ms after creation; onDestroy removes this callback if a
        // button is pressed first.
        handler.postDelayed(this::onDestroy, 3000);
    }

    private void openImage() {
        // From API 24, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI is used. Its authority, the package name plus ".fileprovider",
        // must match the provider's declared authority. The read grant lets the viewer open it,
        // and NEW_TASK is required to start an activity from a service.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", new File(screenshotPath)) :
                        Uri.fromFile(new File(screenshotPath)), "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Dismisses the preview once the viewer has been launched.
        onDestroy();
    }

    @Override
    public void onDestroy() {
        // onDestroy is reached from the buttons, the timer and the system. The first call also
        // stops the service, so that the next screenshot creates it again and shows its preview.
        // After the first call it returns before removing the view or calling super again. Its
        // own timer goes first, so that it cannot clear isRunning while a later preview is shown.
        handler.removeCallbacksAndMessages(null);
        if (!isRunning)
            return;
        isRunning = false;
        stopSelf();
        try {
            windowManager.removeView(rootView);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    private void cropImage() {
        // Passes the path to CropScreenShotActivity and then dismisses the preview.
        startActivity(CropScreenShotActivity.newIntent(this, screenshotPath).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        onDestroy();
    }

    private void brushImage() {
        // Launches the same CropScreenShotActivity intent as cropImage, then dismisses.
        startActivity(CropScreenShotActivity.newIntent(this, screenshotPath).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        onDestroy();
    }

    private void shareImage() {
        // The send intent is wrapped in a chooser titled "Share Image Using". Both intents carry
        // NEW_TASK because they are started from a service.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", new File(screenshotPath)) :
                        Uri.fromFile(new File(screenshotPath)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "Share Image Using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        onDestroy();
    }
}

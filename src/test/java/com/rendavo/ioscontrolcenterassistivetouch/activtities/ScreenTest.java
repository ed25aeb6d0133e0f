package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/** The settings screens on a phone whose app has had its first start; helpers to touch what they show. */
abstract class ScreenTest extends AppTest {

    /** Apps installed, overlays allowed, and the settings a first start of the main screen writes. */
    void firstRun() throws Exception {
        installApps(9);
        ShadowSettings.setCanDrawOverlays(true);
        new ControlCenterSettings().initialize(app);
        new AssistiveTouchSettings().initialize(app);
    }

    /** Taps a view the user can see. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.isShown()) throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown");
        view.performClick();
        idle();
    }

    /** In the open colour-picker dialog: touches the wheel at the hue of this colour, turns every bar up, presses OK. */
    static void pick(int colour) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (View view : all(dialog.getWindow().getDecorView())) {
            if (view.getClass().getSimpleName().equals("ColorPickerView")) {
                float[] hsv = new float[3];
                Color.colorToHSV(colour, hsv);
                double angle = Math.toRadians(hsv[0]);
                float r = view.getWidth() / 2f - 1;
                touch(view, view.getWidth() / 2f + (float) (r * Math.cos(angle)), view.getHeight() / 2f + (float) (r * Math.sin(angle)));
            } else if (view instanceof SeekBar) {
                touch(view, view.getWidth(), 0);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Cancels the open colour-picker dialog. */
    static void cancelPicker() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** In the open list dialog: taps the row that shows this label. */
    static void pickRow(String label) {
        idle();
        for (View view : all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** In the open choice dialog: taps the item at this position. */
    static void chooseItem(int position) {
        for (View view : all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (view instanceof ListView) ((ListView) view).performItemClick(null, position, position);
        }
        idle();
    }

    /** The first text in a slot: its label. */
    static String label(View slot) {
        for (View view : all(slot)) {
            if (view instanceof TextView) return ((TextView) view).getText().toString();
        }
        return null;
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The overlay window (added by a service) that holds a view with this id; 0: the plain one (night mode's tint). */
    View overlay(int id) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (id == 0 ? view.getClass() == RelativeLayout.class : view.findViewById(id) != null) return view;
        }
        throw new AssertionError("no overlay holds " + id);
    }

    /** The fill colour of a plain, rounded or (in its current state) selector background. */
    static int fill(Drawable drawable) {
        Drawable current = drawable.getCurrent();
        if (current instanceof ColorDrawable) return ((ColorDrawable) current).getColor();
        return ((GradientDrawable) current).getColor().getDefaultColor();
    }
}

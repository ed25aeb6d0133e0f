/*
 * Tests CTApprearanceActivity, the control centre's look editor. The tests change its home bar,
 * text, button and background controls, then check both the saved ControlCenterSettings and the
 * live CTService panel whose root holds rl_slot_1. Colours come from the shared picker, and each
 * spinner change is followed by idle() so its selection callback runs. Image backgrounds go
 * through a chooser result and then the uCrop screen. The tests also cover the reset links, the
 * back arrow dropping edits, fixed built-in images, and picks that are cancelled or fail.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.CapsuleView;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

public class CTApprearanceActivityTest extends ScreenTest {

    CTApprearanceActivity open() {
        return Robolectric.buildActivity(CTApprearanceActivity.class).setup().get();
    }

    @Test
    public void savedLookReachesControlCentre() throws Exception {
        firstRun();
        Robolectric.buildService(CTService.class).create();
        CTApprearanceActivity screen = open();

        ((SeekBar) screen.findViewById(R.id.seek_bar_width)).setProgress(190);
        click(screen, R.id.view_home_bar_color);
        pick(Color.GREEN);
        click(screen, R.id.view_text_color);
        pick(Color.CYAN);
        click(screen, R.id.view_button_color);
        pick(Color.RED);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        idle();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0);
        idle();
        click(screen, R.id.view_background_color);
        pick(Color.BLUE);
        click(screen, R.id.txt_save);

        ControlCenterSettings saved = ControlCenterSettings.load(app);
        assertEquals(200, saved.getHomeBarWidth());
        assertEquals(Color.GREEN, saved.getHomeBarColor());
        assertEquals(Color.CYAN, saved.getTextColor());
        assertEquals(Color.RED, saved.getBackgroundButton());
        assertTrue(saved.getBackground().isUseBackgroundColor());
        assertEquals(Color.BLUE, saved.getBackground().getBackgroundColor());
        ViewGroup panel = (ViewGroup) overlay(R.id.rl_slot_1);
        assertEquals(Color.RED, fill(panel.findViewById(R.id.rl_rotation).getBackground()));
        // The panel's first child carries the background; a plain colour shows as a ColorDrawable
        // of the picked blue.
        assertEquals(Color.BLUE, ((ColorDrawable) panel.getChildAt(0).getBackground()).getColor());
        View handle = null;
        // The handle is found by type among all the panel's descendants; if several match, the
        // last one wins.
        for (View view : all(panel)) {
            if (view instanceof CapsuleView) handle = view;
        }
        assertEquals(200, handle.getLayoutParams().width);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gradientBackgroundReachesControlCentre() throws Exception {
        firstRun();
        Robolectric.buildService(CTService.class).create();
        CTApprearanceActivity screen = open();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0);
        idle();
        // The gradient check box switches to three colours, top, centre and end, which the panel
        // draws as one GradientDrawable in that order.
        click(screen, R.id.cb_gradient_color);
        click(screen, R.id.view_background_color_top);
        pick(Color.RED);
        click(screen, R.id.view_background_color_center);
        pick(Color.GREEN);
        click(screen, R.id.view_background_color_end);
        pick(Color.BLUE);
        click(screen, R.id.txt_save);

        ViewGroup panel = (ViewGroup) overlay(R.id.rl_slot_1);
        assertArrayEquals(new int[]{Color.RED, Color.GREEN, Color.BLUE}, ((GradientDrawable) panel.getChildAt(0).getBackground()).getColors());
    }

    /** Edits of the home bar, the buttons, the text and the background. */
    static void editAll(CTApprearanceActivity screen) {
        ((SeekBar) screen.findViewById(R.id.seek_bar_width)).setProgress(100);
        ((SeekBar) screen.findViewById(R.id.seek_bar_height)).setProgress(30);
        ((SeekBar) screen.findViewById(R.id.seek_bar_text_size)).setProgress(0);
        // Edits the home bar, the buttons, the text and the background, so each of the four reset
        // links has something to restore.
        click(screen, R.id.view_button_color);
        pick(Color.RED);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0);
        idle();
        click(screen, R.id.cb_gradient_color);
    }

    @Test
    public void resetLinksRestoreDefaultsAndBackDropsEdits() throws Exception {
        firstRun();
        // Settings are compared as whole JSON, so any field changed and not restored fails the
        // test.
        String before = ControlCenterSettings.load(app).toJson();
        CTApprearanceActivity screen = open();
        editAll(screen);
        // The back arrow closes the screen without writing the edits.
        click(screen, R.id.img_back);
        assertTrue(screen.isFinishing());
        assertEquals(before, ControlCenterSettings.load(app).toJson());

        screen = open();
        editAll(screen);
        // All four reset links followed by a save must give back exactly the starting JSON.
        click(screen, R.id.txt_reset_home_bar);
        click(screen, R.id.txt_reset_button);
        click(screen, R.id.txt_reset_text_status);
        click(screen, R.id.txt_reset_background);
        click(screen, R.id.txt_save);
        assertEquals(before, ControlCenterSettings.load(app).toJson());
    }

    @Test
    public void buttonColourAndSelectedColourEachTakeTheirOwnPick() throws Exception {
        firstRun();
        CTApprearanceActivity screen = open();
        // Each of the two button-colour swatches must take its own pick, updating its own field
        // and swatch and leaving the other unchanged.
        int selected = screen.settings.getBackgroundButtonSelected();

        click(screen, R.id.view_button_color);
        pick(Color.RED);
        assertEquals(Color.RED, screen.settings.getBackgroundButton());
        assertEquals(selected, screen.settings.getBackgroundButtonSelected());
        assertEquals(Color.RED, fill(screen.viewButtonColor.getBackground()));

        click(screen, R.id.view_button_selected_color);
        pick(Color.GREEN);
        assertEquals(Color.GREEN, screen.settings.getBackgroundButtonSelected());
        assertEquals(Color.RED, screen.settings.getBackgroundButton());
        assertEquals(Color.GREEN, fill(screen.viewButtonSelectedColor.getBackground()));
    }

    @Test
    public void randomBackgroundAndFixedImageSurviveSave() throws Exception {
        firstRun();
        Robolectric.buildService(CTService.class).create();
        // An untouched save after firstRun keeps the built-in iOS image background with random
        // image -1, the value the background reset later restores.
        click(open(), R.id.txt_save);
        assertTrue(ControlCenterSettings.load(app).getBackground().isImageIos());
        assertEquals(-1, ControlCenterSettings.load(app).getBackground().getRandomImage());

        CTApprearanceActivity screen = open();
        // Ticking cb_random_image and choosing index 3 saves image 3, and the panel then shows the
        // very drawable DeviceHelper returns for index 3.
        click(screen, R.id.cb_random_image);
        ((Spinner) screen.findViewById(R.id.spinner_select_image_ios)).setSelection(3);
        idle();
        click(screen, R.id.txt_save);
        assertEquals(3, ControlCenterSettings.load(app).getBackground().getRandomImage());
        ViewGroup panel = (ViewGroup) overlay(R.id.rl_slot_1);
        assertSame(DeviceHelper.getBlurBackground(app, 3), panel.getChildAt(0).getBackground());

        screen = open();
        click(screen, R.id.txt_reset_background);
        click(screen, R.id.txt_save);
        assertEquals(-1, ControlCenterSettings.load(app).getBackground().getRandomImage());
    }

    /** Chooses an image in the chooser the screen opened; returns the crop screen's start intent. */
    Intent chooseImage(CTApprearanceActivity screen, int width, int height) throws Exception {
        // The image is a blank PNG of the given size in the app's files folder. It is returned to
        // the chooser request as a file URI with RESULT_OK, and idle lets the screen act on it
        // before the crop request is read.
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, R.id.img_change_image);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the crop screen and hands its result back. */
    static void crop(CTApprearanceActivity screen, Intent request) {
        // UCropActivity is only created, and the result code and data it has set by then are
        // handed back under the same request intent.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request).create().get();
        shadowOf(screen).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsCroppedToScreenAndBecomesBackground() throws Exception {
        firstRun();
        Robolectric.buildService(CTService.class).create();
        CTApprearanceActivity screen = open();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        idle();
        // A square 1000 by 1000 image goes in, yet the saved file must have the screen's
        // width-to-height ratio within 0.01, so the crop takes the screen's shape.
        crop(screen, chooseImage(screen, 1000, 1000));
        click(screen, R.id.txt_save);

        Bitmap background = BitmapFactory.decodeFile(ControlCenterSettings.load(app).getBackground().getBackgroundImage());
        assertEquals((float) screen.screenWidth / screen.screenHeight, (float) background.getWidth() / background.getHeight(), 0.01);
        ViewGroup panel = (ViewGroup) overlay(R.id.rl_slot_1);
        // The panel's bitmap has the same height as the saved file.
        assertEquals(background.getHeight(), ((BitmapDrawable) panel.getChildAt(0).getBackground()).getBitmap().getHeight());
    }

    @Test
    public void cancelledPickersAndFailedCropLeaveTheLookAsItWas() throws Exception {
        firstRun();
        CTApprearanceActivity screen = open();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        idle();
        // Records the starting button colour so the cancelled picker can be shown to leave it
        // unchanged.
        int button = screen.settings.getBackgroundButton();
        click(screen, R.id.view_button_color);
        cancelPicker();
        click(screen, R.id.img_change_image);
        // A cancelled chooser returns no data; chooseImage then starts and answers a new chooser.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Intent request = chooseImage(screen, 1000, 1000);
        // Deleting the crop's input file before uCrop runs leaves it nothing to read, so no
        // background image may be saved.
        new File(((Uri) request.getParcelableExtra("com.yalantis.ucrop.InputUri")).getPath()).delete();
        crop(screen, request);
        click(screen, R.id.txt_save);

        ControlCenterSettings saved = ControlCenterSettings.load(app);
        assertEquals(button, saved.getBackgroundButton());
        assertNull(saved.getBackground().getBackgroundImage());
    }
}

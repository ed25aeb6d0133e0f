/*
 * Exercises the brightness and volume sliders of the open control centre by dispatching synthetic
 * touch events, then checks the system setting or audio stream that each one writes. Setup fixes
 * brightness to manual mode at 100 before the service starts, so every test begins from a known
 * level. A short press, move and release sets a level. A press held still opens a larger panel,
 * which a later touch or click closes again.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.BrightnessView;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.junit.Before;
import org.junit.Test;

public class CTServiceSlidersTest extends ControlCentreTest {

    private AudioManager audio;

    @Before
    public void phone() {
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Manual mode and level 100 are written before the service starts; the first test reads
        // 100 back as the slider's starting progress.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        startFromController();
        open();
    }

    private static void touch(View slider, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Every event uses x = 10 and the same down and event time; only the action and y change.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    /** Slides a vertical slider to a fraction of its height from the top; returns the level it gives. */
    private static int slide(SeekBar slider, float fromTop) {
        float y = slider.getHeight() * fromTop;
        // The press lands one pixel below the top so the gesture starts on the slider; the move
        // and the release at y set the level.
        touch(slider, MotionEvent.ACTION_DOWN, 1);
        touch(slider, MotionEvent.ACTION_MOVE, y);
        touch(slider, MotionEvent.ACTION_UP, y);
        pass(500);
        // The slider is vertical with its maximum at the top, so the level is max minus the share
        // of height covered. Example: max 100, height 400, fromTop 0.25 gives y = 100 and a level
        // of 100 - 25 = 75.
        return slider.getMax() - (int) (slider.getMax() * y / slider.getHeight());
    }

    private static void holdStill(View slider) {
        // A 400 ms hold between down and up makes this the long press that opens a panel; the
        // quick-tap test sends no pause and expects no panel.
        touch(slider, MotionEvent.ACTION_DOWN, 10);
        pass(400);
        touch(slider, MotionEvent.ACTION_UP, 10);
        pass(500);
    }

    private int brightness() throws Exception {
        return setting(Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void brightnessSliderSetsTheScreenOrTheNightLevel() throws Exception {
        SeekBar slider = view(R.id.seekbar_brightness);
        assertEquals(100, slider.getProgress());
        int level = slide(slider, 0.25f);
        assertEquals(level, brightness());
        // A quarter of the way from the top leaves about three quarters of the range, which must
        // be above 180.
        assertTrue(level > 180);

        view(R.id.rl_night_mode).performClick();
        pass(500);
        // With night mode on, the same slider sets the night intensity and sends it as a
        // night-mode command, and screen brightness drops to 0.
        int night = slide(slider, 0.5f);
        assertEquals(night, ControlCenterSettings.load(app).getNightMode().getIntensity());
        assertEquals(night, lastNightModeCommand());
        assertEquals(0, brightness());

        // The night-mode screen saved another level and says so.
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        settings.getNightMode().setIntensity(200);
        settings.save();
        send("UPDATE_NIGHT_MODE");
        // After UPDATE_NIGHT_MODE the slider follows the saved intensity, not the last slide.
        assertEquals(200, slider.getProgress());
    }

    @Test
    public void volumeSliderSetsTheMediaVolume() {
        SeekBar slider = view(R.id.seekbar_volumn);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        int level = slide(slider, 0.5f);
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The hint shows a whole-number percentage: level 7 of max 15 gives 700 / 15 = 46,
        // followed by %.
        assertEquals(String.format(app.getString(R.string.state_media_volumn), level * 100 / slider.getMax()) + "%", hint());
    }

    @Test
    public void holdingTheBrightnessSliderOpensItsPanel() throws Exception {
        holdStill(view(R.id.seekbar_brightness));
        BrightnessView panel = service.brightnessPanel;
        assertTrue(panel.isAttachedToWindow());
        assertEquals(View.INVISIBLE, service.mainView.getVisibility());

        int level = slide(panel.getSeekBarBrightness(), 0.5f);
        assertEquals(level, brightness());

        panel.getImgAutoBrightness().performClick();
        pass(500);
        // Clicking the auto button switches the system mode to automatic and marks the button
        // selected.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(panel.getImgAutoBrightness().isSelected());

        panel.findViewById(R.id.imageView3).performClick();
        pass(500);
        assertTrue(panel.findViewById(R.id.imageView3).isSelected());
        assertFalse(panel.getImgAutoBrightness().isSelected());
        // Selecting imageView3 clears auto brightness, sends -2 as the night-mode command, sets
        // the panel slider's max to 220 and marks the main night-mode tile selected.
        assertEquals(-2, lastNightModeCommand());
        assertEquals(220, panel.getSeekBarBrightness().getMax());
        assertTrue(view(R.id.rl_night_mode).isSelected());

        // A click on layout_main detaches the panel and shows the main view again.
        panel.findViewById(R.id.layout_main).performClick();
        pass(500);
        assertFalse(panel.isAttachedToWindow());
        assertEquals(View.VISIBLE, service.mainView.getVisibility());
    }

    @Test
    public void holdingTheVolumeSliderOpensTheFiveStreams() {
        holdStill(view(R.id.seekbar_volumn));
        assertEquals(View.INVISIBLE, service.mainView.getVisibility());
        int[] sliders = {R.id.seekbar_volumn_call, R.id.seekbar_volumn_media, R.id.seekbar_volumn_alarm,
                R.id.seekbar_volumn_notification, R.id.seekbar_volumn_system};
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM,
                AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};
        for (int i = 0; i < sliders.length; i++) {
            SeekBar slider = view(sliders[i]);
            assertEquals(audio.getStreamMaxVolume(streams[i]), slider.getMax());
            // Each slider writes straight to its stream (call to STREAM_RING, media to
            // STREAM_MUSIC and so on) with values 2 to 6.
            slider.setProgress(i + 2);
            assertEquals(i + 2, audio.getStreamVolume(streams[i]));
        }

        // A touch outside the sliders closes the panel; the main slider shows the new media volume.
        touch(service.volumeView, MotionEvent.ACTION_DOWN, 1);
        pass(500);
        // Once the panel is gone, looking up its call slider returns null.
        assertNull(view(R.id.seekbar_volumn_call));
        assertEquals(View.VISIBLE, service.mainView.getVisibility());
        // The media slider was set to 1 + 2 = 3, and the main volume slider shows that value.
        assertEquals(3, ((SeekBar) view(R.id.seekbar_volumn)).getProgress());
    }

    @Test
    public void aQuickTapOnASliderOpensNoPanel() {
        View slider = view(R.id.seekbar_brightness);
        touch(slider, MotionEvent.ACTION_DOWN, 10);
        touch(slider, MotionEvent.ACTION_UP, 10);
        pass(500);
        assertEquals(View.VISIBLE, service.mainView.getVisibility());
    }
}

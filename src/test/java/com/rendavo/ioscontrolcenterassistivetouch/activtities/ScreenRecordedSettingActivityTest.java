/*
 * Checks that the frame rate, bit rate and audio chosen on the screen-recording settings screen
 * show in its summaries and reach the MediaRecorder of a ScreenRecorder. The test writes first-run
 * settings through ScreenTest and picks an item in each choice dialog. record() then starts a
 * recorder with a projection built from a proxy and reads the rates the shadow recorder was given.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.widget.TextView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.ScreenRecorder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public class ScreenRecordedSettingActivityTest extends ScreenTest {

    @Test
    public void chosenRatesAndSoundAreShownAndRecordedWith() throws Exception {
        firstRun();
        ScreenRecordedSettingActivity screen = Robolectric.buildActivity(ScreenRecordedSettingActivity.class).setup().get();
        click(screen, R.id.rl_frame_rate);
        // Position 2 in the frame-rate list shows as 60 fps, position 5 in the bit-rate list as 10
        // Mbps, and position 1 in the audio list as disabled.
        chooseItem(2);
        click(screen, R.id.rl_bit_rate);
        chooseItem(5);
        click(screen, R.id.rl_audio);
        chooseItem(1);
        assertEquals("60 fps", ((TextView) screen.findViewById(R.id.txt_des_frame_rate)).getText().toString());
        assertEquals("10 Mbps", ((TextView) screen.findViewById(R.id.txt_des_bit_rate)).getText().toString());
        assertEquals(screen.getString(R.string.disable), ((TextView) screen.findViewById(R.id.txt_des_audio)).getText().toString());

        ShadowMediaRecorder recorder = record();
        assertEquals(60, recorder.getVideoFrameRate());
        // 10 Mbps reaches the recorder as 10000000 bits per second.
        assertEquals(10000000, recorder.getVideoEncodingBitRate());
        // With audio disabled, the test only checks that the microphone is not the audio source.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
    }

    /** Starts a recording as the services do once the user has allowed the capture; returns its recorder. */
    ShadowMediaRecorder record() throws Exception {
        // Every call on the projection proxy returns false for boolean methods and null for all
        // others.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        Binder token = new Binder();
        // attachInterface makes the Binder's queryLocalInterface return the proxy, so the
        // projection built from the consent intent calls it directly.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        ScreenRecorder screenRecorder = new ScreenRecorder(app, 0);
        // getMediaProjection takes a result code and the consent intent; -1 is the value of
        // Activity.RESULT_OK.
        screenRecorder.setMediaProjection(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(-1, consent));
        screenRecorder.start();
        // The recorder sits in a private field and is read by reflection, because only its shadow
        // exposes the rates it was given.
        Field field = ScreenRecorder.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(screenRecorder));
    }
}

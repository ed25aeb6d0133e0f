/*
 * Tests screen recording started from the control centre's record tile. tapRecord saves video
 * settings, starts CTService, taps the tile and builds the RecordingScreenActivity it started.
 * answer and consent then play the storage and microphone permission dialogs and the
 * capture-consent screen. After consent the panel counts 3, 2, 1 a second apart, and only then
 * does CTService hold a recorder, which mediaRecorder() reads by reflection. The Recorder shadow
 * creates the output file on stop, so the saved-video checks find a real file.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RecordingScreenActivity;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Screen recording from the control centre's tile to the user's stop. */
@Config(shadows = ScreenRecorderTest.Recorder.class)
public class ScreenRecorderTest extends AppTest {

    /**
     * Kept for reflection on its private fields and for again(), which builds CTService's own
     * start intent.
     */
    private CTService ct;
    /**
     * The first overlay window, the control centre panel, which holds the record tile, the
     * countdown and the mic switch.
     */
    private View panel;

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Saved video settings (60 fps, 10 Mbps, no sound), then a tap on the control centre's record tile. */
    private Activity tapRecord() {
        // Settings are saved before CTService is created, so they are stored before the recording
        // later starts. The stored 2 and 5 are checked further down as 60 fps and 10000000 bps.
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        settings.getVideoSettings().setFrameRate(2);
        settings.getVideoSettings().setBitRate(5);
        // With sound off, the mic starts unselected, so the countdown test can show that turning
        // it on changes the audio source.
        settings.getVideoSettings().setSoundEnabled(false);
        settings.save();
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ct = Robolectric.buildService(CTService.class).create().get();
        panel = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        panel.findViewById(R.id.rl_record_screen).performClick();
        // setup() runs the activity's start, which makes the first permission request that
        // answer() then reads.
        return Robolectric.buildActivity(RecordingScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private Activity again() {
        // After a refusal has finished the earlier activity, this builds a fresh one from the same
        // kind of intent CTService creates, carrying "CT_START_RECORD_SCREEN".
        return Robolectric.buildActivity(RecordingScreenActivity.class, RecordingScreenActivity.createIntent(ct, "CT_START_RECORD_SCREEN")).setup().get();
    }

    /** The system's permission dialog answers the activity's last request. */
    private static void answer(Activity activity, String permission, boolean grant) {
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Checking the first requested permission also checks the order of the requests: storage
        // is asked first, then audio.
        assertEquals(permission, ask.requestedPermissions[0]);
        // The grant is applied before the callback, so the app's permission state agrees with the
        // result that is delivered.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
        // Passes back the request's own code, so the activity can match the result to the request
        // it made.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The system's consent screen, if the activity opened it. */
    private static Intent consentScreen(Activity activity) {
        // The component of the system's consent intent, used to pick that screen out from every
        // activity started for a result.
        ComponentName consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent();
        // Drains the started-for-result queue. It returns null when the consent screen was never
        // opened, which the refusal test relies on.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (consent.equals(i.intent.getComponent())) return i.intent;
        return null;
    }

    private static void consent(Activity activity, int result) {
        // The consent result carries the data from DeviceScreen.consent(), whatever the result
        // code.
        shadowOf(activity).receiveResult(consentScreen(activity), result, DeviceScreen.consent());
        // The activity must finish as soon as the consent result arrives, whether consent was
        // given or refused.
        assertTrue(activity.isFinishing());
        idle();
    }

    private MediaRecorder mediaRecorder() {
        // Reads CTService's recorder field and then its mediaRecorder field. It returns null while
        // no recorder exists, for example before the countdown ends or after a cancel.
        Object recorder = ReflectionHelpers.getField(ct, "recorder");
        return recorder == null ? null : ReflectionHelpers.getField(recorder, "mediaRecorder");
    }

    @Test
    public void recordsWithTheSavedRatesAndTheMicChosenInTheCountdownUntilTheUserStops() {
        Activity asking = tapRecord();
        answer(asking, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(asking, Manifest.permission.RECORD_AUDIO, true);
        consent(asking, Activity.RESULT_OK);

        TextView count = panel.findViewById(R.id.textView27);
        assertEquals("3", count.getText().toString());
        View mic = panel.findViewById(R.id.imageView10);
        assertFalse(mic.isSelected());
        // Turning the mic on during the countdown selects it, sets the status text to the "on"
        // string and saves soundEnabled, all before the recording starts.
        mic.performClick();
        assertTrue(mic.isSelected());
        assertEquals(app.getString(R.string.on), ((TextView) panel.findViewById(R.id.txt_status)).getText().toString());
        assertTrue(ControlCenterSettings.load(app).getVideoSettings().isSoundEnabled());
        later(1000);
        assertEquals("2", count.getText().toString());
        later(1000);
        assertEquals("1", count.getText().toString());
        // With one second left, no virtual display exists yet.
        assertEquals(0, DeviceScreen.virtualDisplays().length);
        later(1000);

        // The third second has passed, so the recorder must now exist and be recording.
        ShadowMediaRecorder recording = shadowOf(mediaRecorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        File video = new File(recording.getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Control Center"), video.getParentFile());
        assertTrue(video.getName().matches("video-\\d+\\.mp4"));
        // 60 and 10000000 come from the saved 2 and 5. MIC comes from the switch turned on during
        // the countdown, which overrides the saved false.
        assertEquals(60, recording.getVideoFrameRate());
        assertEquals(10000000, recording.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recording.getAudioSource());
        // Exactly one virtual display, named "CTService", is open while recording.
        assertArrayEquals(new String[]{"CTService"}, DeviceScreen.virtualDisplays());

        // the user's stop: a second tap on the tile
        panel.findViewById(R.id.rl_record_screen).performClick();
        // The second tap releases the recorder. Its stop() ran first through the shadow below,
        // which is why the file now exists.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertTrue(video.exists());
        assertTrue(DeviceScreen.projectionStopped);
        // A media-scanner broadcast carries the video's file URI.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(video).equals(i.getData())));
        TextView hint = ReflectionHelpers.getField(ct, "statusText");
        // The status text is the saved-record string, a newline, and the folder and file name.
        assertEquals(app.getString(R.string.record_saved) + "\nControl Center/" + video.getName(), hint.getText().toString());
    }

    @Test
    public void refusalsAndTheCountdownsCancelStartNoRecording() {
        Activity asking = tapRecord();
        // Refusing storage finishes the activity at once; neither the audio request nor the
        // consent screen follows.
        answer(asking, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertTrue(asking.isFinishing());
        assertNull(consentScreen(asking));

        // Storage is granted now, so the next activity skips straight to the audio request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        asking = again();
        answer(asking, Manifest.permission.RECORD_AUDIO, false);
        assertTrue(asking.isFinishing());
        assertNull(consentScreen(asking));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Cancelled consent sends no broadcast at all.
        consent(again(), Activity.RESULT_CANCELED);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        consent(again(), Activity.RESULT_OK);
        // Cancels the countdown: the count view leaves the panel and the tile is no longer
        // selected.
        panel.findViewById(R.id.textView33).performClick();
        assertNull(panel.findViewById(R.id.textView27));
        assertFalse(panel.findViewById(R.id.rl_record_screen).isSelected());
        // Waiting past the full three seconds shows the cancelled countdown never creates a
        // recorder or a virtual display.
        later(3000);
        assertNull(mediaRecorder());
        assertEquals(0, DeviceScreen.virtualDisplays().length);
    }

    /** The phone's recorder: the MP4 is written out when the recording is stopped. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // super.stop() keeps ShadowMediaRecorder's state tracking, which the released check
            // later reads.
            super.stop();
            try {
                // Creates an empty file at the output path given to the recorder. If the file
                // already exists, createNewFile returns false without an error.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                // stop() declares no checked exception, so the IOException is wrapped to fail the
                // test.
                throw new IllegalStateException(e);
            }
        }
    }
}

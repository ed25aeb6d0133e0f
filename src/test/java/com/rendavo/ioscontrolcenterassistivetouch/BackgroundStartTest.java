package com.rendavo.ioscontrolcenterassistivetouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.*;
import android.content.*;
import android.provider.Settings;

import com.rendavo.ioscontrolcenterassistivetouch.services.*;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Starts from the background: the boot broadcast and a push message. */
public class BackgroundStartTest extends AppTest {

    @Test
    public void bootStartsTheControlCentre() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(CTService.class.getName(), job.getService().getClassName());

        // the job scheduler binds the job's service
        Robolectric.buildService(CTService.class).create().bind();
        assertTrue(CTService.running);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
    }

    /** A push message, as the push service delivers it. */
    private void push(String key) {
        Robolectric.buildService(MyFirebase.class, new Intent(app, MyFirebase.class).putExtra(key, "1")).create().startCommand(0, 1);
    }

    @Test
    public void restartPushRestartsTheControllerOnlyWhileTheMasterSwitchIsOn() {
        push("restart");
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        push("other");
        assertNull(shadowOf(app).getNextStartedService());

        VisibilityState off = new VisibilityState().load();
        off.setVisible(false);
        off.save();
        push("restart");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}

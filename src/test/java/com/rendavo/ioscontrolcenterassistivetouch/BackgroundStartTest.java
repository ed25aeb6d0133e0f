/*
 * Checks that a push message with the "restart" key stops and then starts ControllerService, and
 * that any other key starts nothing. It also checks that a saved master switch turned off blocks
 * the restart altogether. Each push builds a new MyFirebase service and delivers one start command
 * whose intent holds the key with value "1".
 */
package com.rendavo.ioscontrolcenterassistivetouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rendavo.ioscontrolcenterassistivetouch.services.ControllerService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A start from the background by a push message. */
public class BackgroundStartTest extends AppTest {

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

        // Turns the master switch off in saved state, so the next restart push must leave both the
        // started and the stopped service queues empty.
        VisibilityState off = new VisibilityState().load();
        off.setVisible(false);
        off.save();
        push("restart");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}

/*
 * Tests ACustomizeMenuActivity, which chooses the actions in the floating menu's slots. Each test
 * checks both the saved AssistiveTouchSettings item list and the tiles of the live AService
 * overlay. The tests add a slot and fill it with a system action and an app, remove slots and
 * reset them, and check remove when only one slot holds an action.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ACustomizeMenuActivityTest extends ScreenTest {

    ACustomizeMenuActivity open() {
        return Robolectric.buildActivity(ACustomizeMenuActivity.class).setup().get();
    }

    /** The saved action of the menu slot with this id. */
    TouchAction saved(int slot) {
        // Searches a fresh load of the saved settings, so it sees only what the screen wrote; a
        // null action means an empty slot, and an unknown id fails the test.
        for (ControlItem item : AssistiveTouchSettings.load(app).getItemStructures()) {
            if (item.getControlId() == slot) return item.getAction();
        }
        throw new AssertionError("no slot " + slot);
    }

    /** The floating menu's tile with this id. */
    View tile(int slot) {
        return overlay(R.id.img_your_button).findViewById(slot);
    }

    @Test
    public void pickedActionsAndAddedSlotRebuildFloatingMenu() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        ACustomizeMenuActivity screen = open();
        // firstRun leaves six filled slots, so the count reads 6, and adding one makes slot3
        // visible.
        assertEquals("6", screen.countText.getText().toString());
        click(screen, R.id.txt_add);
        assertEquals(View.VISIBLE, screen.slot3.getVisibility());
        click(screen, R.id.ct3);
        pickRow("Volume Up");
        click(screen, R.id.ct1);
        // Picking "My application" opens a second list, in which "App 2" is chosen for ct1.
        pickRow("My application");
        pickRow("App 2");
        assertEquals("App 2", label(screen.slot1));
        click(screen, R.id.txt_save);

        assertEquals("VOLUME_UP", saved(R.id.ct3).getAction());
        assertEquals("com.example.app2", saved(R.id.ct1).getPackageName());
        assertEquals(View.VISIBLE, tile(R.id.ct3).getVisibility());
        assertEquals("Volume Up", label(tile(R.id.ct3)));
        assertEquals("App 2", label(tile(R.id.ct1)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removedSlotsLeaveMenuAndResetBringsThemBack() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        ACustomizeMenuActivity screen = open();
        // Three removals starting from six stop at a count of four, so the last click changes
        // nothing; ct6 and ct7 then save with no action and their tiles are hidden.
        for (int i = 0; i < 3; i++) click(screen, R.id.txt_remove);
        assertEquals("4", screen.countText.getText().toString());
        click(screen, R.id.txt_save);
        assertNull(saved(R.id.ct6));
        assertNull(saved(R.id.ct7));
        assertEquals(View.GONE, tile(R.id.ct6).getVisibility());
        assertEquals(View.GONE, tile(R.id.ct7).getVisibility());

        // Reopening shows the saved count of four; reset writes the defaults back at once, without
        // a save click, and the tiles reappear.
        screen = open();
        assertEquals("4", screen.countText.getText().toString());
        click(screen, R.id.txt_reset);
        assertEquals("FAVORITE", saved(R.id.ct6).getAction());
        assertEquals(View.VISIBLE, tile(R.id.ct6).getVisibility());
        assertEquals(View.VISIBLE, tile(R.id.ct7).getVisibility());
    }

    @Test
    public void removeStopsWhenFewerThanFourSlotsWereSaved() throws Exception {
        firstRun();
        // Clears every slot's action except ct1 and saves, so the screen opens with a single
        // filled slot.
        AssistiveTouchSettings settings = AssistiveTouchSettings.load(app);
        for (ControlItem item : settings.getItemStructures()) {
            if (item.getControlId() != R.id.ct1) item.setAction(null);
        }
        settings.save();
        ACustomizeMenuActivity screen = open();
        click(screen, R.id.txt_remove);
        // With one saved slot, remove leaves the count at 1 rather than going lower.
        assertEquals("1", screen.countText.getText().toString());
    }
}

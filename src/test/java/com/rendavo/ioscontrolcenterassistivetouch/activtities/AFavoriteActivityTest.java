/*
 * Tests AFavoriteActivity, which edits the floating menu's favourite slots. Each test reads the
 * favourite list from freshly loaded AssistiveTouchSettings and the slots of the live AService
 * overlay. One test removes slots, adds one back and fills it; the other first deletes the stored
 * favourite list from the raw preferences JSON.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AFavoriteActivityTest extends ScreenTest {

    /**
     * Finds the saved favourite action by control id; null means the slot is empty, and an unknown
     * id fails the test.
     */
    TouchAction saved(int slot) {
        for (ControlItem item : AssistiveTouchSettings.load(app).getFavoriteItemStructures()) {
            if (item.getControlId() == slot) return item.getAction();
        }
        throw new AssertionError("no slot " + slot);
    }

    @Test
    public void pickedAndRemovedFavouritesRebuildFloatingMenu() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        AFavoriteActivity screen = Robolectric.buildActivity(AFavoriteActivity.class).setup().get();
        // Eight favourites at the start; two removals and one add leave seven, ct333 is then
        // filled with App 1, and ct444 stays empty.
        assertEquals("8", screen.countText.getText().toString());
        click(screen, R.id.txt_remove);
        click(screen, R.id.txt_remove);
        click(screen, R.id.txt_add);
        assertEquals("7", screen.countText.getText().toString());
        click(screen, R.id.ct333);
        pickRow("App 1");
        assertEquals("App 1", label(screen.slot3));
        click(screen, R.id.txt_save);

        assertEquals("com.example.app1", saved(R.id.ct333).getPackageName());
        assertNull(saved(R.id.ct444));
        View menu = overlay(R.id.img_your_button);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ct333).getVisibility());
        assertEquals("App 1", label(menu.findViewById(R.id.ct333)));
        assertEquals(View.GONE, menu.findViewById(R.id.ct444).getVisibility());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoStoredFavouriteListRemoveAndSaveStillWork() throws Exception {
        firstRun();
        // Removes favorite_item_structures from the JSON stored under SAVED_DATA_ASSISTIVE_TOUCH,
        // so the screen opens with no stored list; one removal still brings the count to 7, and
        // save still empties ct444.
        JsonObject stored = new JsonParser().parse((String) PrefsHelper.get("SAVED_DATA_ASSISTIVE_TOUCH", "")).getAsJsonObject();
        stored.remove("favorite_item_structures");
        PrefsHelper.put("SAVED_DATA_ASSISTIVE_TOUCH", stored.toString());
        AFavoriteActivity screen = Robolectric.buildActivity(AFavoriteActivity.class).setup().get();
        click(screen, R.id.txt_remove);
        assertEquals("7", screen.countText.getText().toString());
        click(screen, R.id.txt_save);
        assertNull(saved(R.id.ct444));
    }
}

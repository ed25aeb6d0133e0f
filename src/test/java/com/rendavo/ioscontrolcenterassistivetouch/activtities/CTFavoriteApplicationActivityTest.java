/*
 * Checks that choosing an app for the second favourite slot on the favourites screen saves it,
 * changes the control centre's minimum bottom value, and shows that app's icon in the matching
 * slot of the control centre overlay. CTService is created before the screen. The show switch and
 * the filled slot both act as toggles: turning the switch off, or tapping the filled slot again,
 * restores the default height and hides the slot.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CTFavoriteApplicationActivityTest extends ScreenTest {

    @Test
    public void pickedFavouriteShowsInControlCentreUntilHiddenOrCleared() throws Exception {
        firstRun();
        Robolectric.buildService(CTService.class).create();
        CTFavoriteApplicationActivity screen = Robolectric.buildActivity(CTFavoriteApplicationActivity.class).setup().get();
        click(screen, R.id.switch_show_favorite);
        // Read after the switch is on but before any favourite is picked, so this is the value
        // every later reset must return to.
        int defaultHeight = ControlCenterSettings.load(app).getMinBottom();
        click(screen, R.id.rl_slot_2);
        pickRow("App 3");

        ControlCenterSettings saved = ControlCenterSettings.load(app);
        assertTrue(saved.isShowFavorite());
        assertEquals("com.example.app3", saved.getAppFavorites().get(0).getPackageName());
        assertEquals(R.id.rl_slot_2, saved.getAppFavorites().get(0).getResourceId());
        assertNotEquals(defaultHeight, saved.getMinBottom());
        // A second screen set up from the saved settings must not recompute a different height.
        Robolectric.buildActivity(CTFavoriteApplicationActivity.class).setup();
        idle();
        assertEquals(saved.getMinBottom(), ControlCenterSettings.load(app).getMinBottom());
        ViewGroup slot = overlay(R.id.rl_slot_1).findViewById(R.id.rl_slot_2);
        assertEquals(View.VISIBLE, slot.getVisibility());
        ColorDrawable icon = (ColorDrawable) app.getPackageManager().getApplicationIcon("com.example.app3");
        // The test apps' icons are plain colour drawables, so equal colours show that the slot
        // holds App 3's icon.
        assertEquals(icon.getColor(), ((ColorDrawable) ((ImageView) slot.getChildAt(0)).getDrawable()).getColor());

        click(screen, R.id.switch_show_favorite);
        assertFalse(ControlCenterSettings.load(app).isShowFavorite());
        assertEquals(defaultHeight, ControlCenterSettings.load(app).getMinBottom());
        assertEquals(View.INVISIBLE, slot.getVisibility());

        click(screen, R.id.switch_show_favorite);
        assertEquals(View.VISIBLE, slot.getVisibility());
        // With the switch back on, tapping the filled slot clears the favourite list rather than
        // keeping the pick.
        click(screen, R.id.rl_slot_2);
        assertTrue(ControlCenterSettings.load(app).getAppFavorites().isEmpty());
        assertEquals(defaultHeight, ControlCenterSettings.load(app).getMinBottom());
        assertEquals(View.INVISIBLE, slot.getVisibility());
    }
}

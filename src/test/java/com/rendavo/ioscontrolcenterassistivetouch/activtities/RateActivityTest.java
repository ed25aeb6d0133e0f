/*
 * Drives the rating prompt through Robolectric. open() starts RateActivity from its own intent,
 * and rateAndOk() sets the stars on the latest dialog and presses OK. The one test runs two
 * prompts in turn and reads the shared preferences that count opens and turn the prompt off. Its
 * asserts therefore depend on the order of the steps.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RatingBar;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rating prompt, started the way the control centre and the floating button start it. */
public class RateActivityTest extends AppTest {

    /**
     * setup() creates, starts and resumes the activity; the new-task flag matches a start from a
     * context that is not an activity.
     */
    private ActivityController<RateActivity> open() {
        return Robolectric.buildActivity(RateActivity.class,
                RateActivity.createIntent(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
    }

    /**
     * Acts on whichever dialog was shown last, so it must follow an open() that showed the prompt.
     */
    private static void rateAndOk(float stars) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar3)).setRating(stars);
        dialog.findViewById(R.id.txt_ok).performClick();
    }

    @Test
    public void starsDecideWhetherItThanksOrOpensTheStore() {
        ActivityController<RateActivity> first = open();
        RateActivity rate = first.get();
        assertTrue(RateActivity.isVisible);
        // After one open the count reads 2, and after the second it reads 3, one step per open.
        assertEquals(2, (int) PrefsHelper.get("OPEN_RATE_ME_COUNT", 0));

        // Zero stars brings a toast asking for five; the dialog stays up, the activity keeps
        // running and OPEN_RATE_ME stays on.
        rateAndOk(0);
        assertEquals(rate.getString(R.string.please_give_5_star), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(rate.isFinishing());
        assertTrue((Boolean) PrefsHelper.get("OPEN_RATE_ME", true));

        // Three stars thanks the user, finishes the activity and turns OPEN_RATE_ME off.
        rateAndOk(3);
        assertEquals(rate.getString(R.string.thanks_for_your_feed_back), ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isFinishing());
        assertFalse((Boolean) PrefsHelper.get("OPEN_RATE_ME", true));
        first.pause().stop();
        assertFalse(RateActivity.isVisible);

        RateActivity again = open().get();
        assertEquals(3, (int) PrefsHelper.get("OPEN_RATE_ME_COUNT", 0));
        rateAndOk(4);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(again.isFinishing());
    }
}

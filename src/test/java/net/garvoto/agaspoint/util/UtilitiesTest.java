/*
 * Unit checks for the Utilities helpers: date and time formatting, bitmap scaling and rotation,
 * clearing the fragment back stack, and keeping a single progress dialog.
 */
package net.garvoto.agaspoint.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import java.util.Calendar;

import net.garvoto.agaspoint.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void formatsDateAndTime() {
        Calendar calendar = Calendar.getInstance();
        // A single-digit day, month, hour and minute test the zero padding, and the expected order
        // puts the day before the month.
        calendar.set(2024, Calendar.MARCH, 5, 7, 9);
        assertEquals("05/03/2024", Utilities.formatDate(calendar.getTime()));
        assertEquals("07:09", Utilities.formatTime(calendar.getTime()));
    }

    @Test
    public void scalesKeepingAspectRatioAndNeverEnlarges() {
        // A 4000x3000 bitmap fitted into a 1000x1000 box uses the factor min(1000/4000, 1000/3000)
        // = 0.25, which gives 1000x750.
        Bitmap scaled = Utilities.createScaledBitmap(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1000, 1000);
        assertEquals(1000, scaled.getWidth());
        assertEquals(750, scaled.getHeight());

        // 400x300 already fits the box, so it keeps its size instead of being enlarged.
        Bitmap small = Utilities.createScaledBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 1000, 1000);
        assertEquals(400, small.getWidth());
        assertEquals(300, small.getHeight());

        // A 90-degree turn swaps the sides, so 40x30 becomes 30x40.
        Bitmap rotated = Utilities.rotateImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90);
        assertEquals(30, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }

    @Test
    public void clearBackStackPopsEveryScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Utilities.showFragment(activity, new Fragment(), "first");
        Utilities.showFragment(activity, new Fragment(), "second");
        // The two showFragment calls must each add a back-stack entry once the pending
        // transactions have run.
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        Utilities.clearBackStack(activity);
        // There is no idle after clearBackStack, so it must pop the entries synchronously.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void keepsOneProgressDialogAtATime() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Utilities.showProgressDialog(activity, "first");
        Dialog first = ShadowDialog.getLatestDialog();
        Utilities.showProgressDialog(activity, "second");
        Dialog second = ShadowDialog.getLatestDialog();
        // Showing a second progress dialog must dismiss the first one.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        Utilities.hideProgressDialog();
        // A second hide, with no dialog showing, must not throw.
        Utilities.hideProgressDialog();
        assertFalse(second.isShowing());
    }
}

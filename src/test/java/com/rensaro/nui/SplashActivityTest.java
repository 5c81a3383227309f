/*
 * Runs SplashActivity under Robolectric with a blue primary colour and a timeout of 300 in its
 * intent, then checks in one sequence that a back press only shows a wait toast and does not
 * finish, that the splash_block view still has the blue background after the activity is
 * recreated, and that the activity later finishes by itself with RESULT_OK.
 */
package com.rensaro.nui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void colouredSplashIgnoresBackAndFinishesAfterTimeout() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("primary_color", Color.BLUE).putExtra("timeout", 300);
        // Only create() is driven, so back is pressed on an activity that has not been started or
        // resumed.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).create();
        SplashActivity splash = controller.get();
        splash.onBackPressed();
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        splash = controller.recreate().get(); // turned: the colour and the timeout stay
        assertEquals(Color.BLUE, ((ColorDrawable) splash.findViewById(R.id.splash_block).getBackground()).getColor());

        // Polls at most 100 times 20 ms, two seconds in all, and stops as soon as the activity is
        // finishing, so a timeout that never fires fails at the assertion below instead of
        // hanging.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }
}

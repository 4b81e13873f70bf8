/*
 * Checks the splash MainActivity: it starts IndexActivity after a delay and finishes, and a
 * recreate during the delay still yields one start. The main looper is never idled, so both tests
 * wait in real time with Thread.sleep.
 */
package com.jallara.ziweiyang.ziweiyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashOpensIndexAfterAboutTwoSecondsAndFinishes() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());

        Intent next = null;
        // Polls every 100 ms for up to 5 seconds; if nothing starts, next stays null and the
        // following line fails.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void rotationDuringSplashOpensIndexOnlyOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity splash = controller.get();
        controller.recreate();

        Thread.sleep(2500);
        assertEquals(IndexActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second recorded intent would mean the recreated instance started IndexActivity again.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

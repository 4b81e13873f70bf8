package com.jallara.ziweiyang.ziweiyangapp;

import static com.jallara.ziweiyang.ziweiyangapp.IndexActivityTest.open;
import static com.jallara.ziweiyang.ziweiyangapp.IndexActivityTest.pickDateAndRegion;
import static com.jallara.ziweiyang.ziweiyangapp.IndexActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import example.fortuneapp.api.FortuneApiServer;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyQueryTest {

    @Before
    public void runTasksInTheTap() {
        // Runs each paused AsyncTask's background work on the calling thread, so one looper idle
        // after the click is enough to see the whole query finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void query(IndexActivity activity) {
        activity.findViewById(R.id.button_query).performClick();
        // Drains posted callbacks so result text, toasts and visibility changes are in place
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queryShowsBothResultsAndSavesDateAndRegion() throws Exception {
        // Closing the socket at the end stops the server's accept loop, so no other test finds it
        // listening.
        try (ServerSocket server = FortuneApiServer.start()) {
            IndexActivity activity = open();
            pickDateAndRegion(activity, 1);
            query(activity);

            // The server renders dates as year年month月day日, so picker values 1990, 4, 3 come back
            // as 1990年5月3日; the traditional wording is expected here.
            assertTrue(text(activity, R.id.textView_result1).startsWith("生日 1990年5月3日，當地今日 "));
            assertTrue(text(activity, R.id.textView_result2).startsWith("出生第 "));
            assertEquals(View.GONE, activity.mProgressBar.getVisibility());
            assertEquals(View.VISIBLE, activity.download2ImageButton.getVisibility());
            SharedPreferences saved = activity.getSharedPreferences(IndexActivity.filename, 0);
            // save_region holds the spinner position, 1 here, not the UTC offset.
            assertEquals("1990-5-3-1", saved.getString("save_year", "") + "-" + saved.getString("save_month", "")
                    + "-" + saved.getString("save_day", "") + "-" + saved.getString("save_region", ""));
        }
    }

    @Test
    public void missingDateOrRegionIsNamedAndNothingIsSent() {
        IndexActivity activity = open();
        query(activity);
        assertEquals("請輸入出生年份", ShadowToast.getTextOfLatestToast());

        // Sets the year field directly, skipping the picker, to reach the month check.
        activity.iYear = 1990;
        query(activity);
        assertEquals("請輸入出生月份", ShadowToast.getTextOfLatestToast());

        pickDateAndRegion(activity, 0);
        query(activity);
        assertEquals("請輸入所在地時間", ShadowToast.getTextOfLatestToast());
        // Nothing is saved when validation stops the query.
        assertEquals("", activity.getSharedPreferences(IndexActivity.filename, 0).getString("save_year", ""));
    }

    @Test
    public void failedCallLeavesResultsEmpty() {
        IndexActivity activity = open();
        pickDateAndRegion(activity, 1);
        query(activity);

        // With no server listening the call fails, both result views stay empty, and the progress
        // bar is still hidden again.
        assertEquals("", text(activity, R.id.textView_result1));
        assertEquals("", text(activity, R.id.textView_result2));
        assertEquals(View.GONE, activity.mProgressBar.getVisibility());
    }
}

/*
 * Covers IndexActivity's screen setup and controls, and supplies the open, text and
 * pickDateAndRegion helpers that DailyQueryTest and DetailActivityTest reuse. open builds the
 * activity through resume and drains the main looper; pickDateAndRegion drives the real date
 * dialog and spinner; nextBrowserUrl consumes one started intent per call. Tests cover restoring
 * saved preferences, the zh-rCN resources, the date and region choices, cancel, and the forum and
 * download links.
 */
package com.jallara.ziweiyang.ziweiyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    static IndexActivity open() {
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Drains work posted during setup so the views hold their restored or default state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(IndexActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void pickDateAndRegion(IndexActivity activity, int region) {
        activity.findViewById(R.id.button_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's max date must not lie in the future, so a birth date after today can't be
        // chosen.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // DatePicker months are zero-based: 4 is May, shown as 1990年5月3日.
        picker.updateDate(1990, 4, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(region);
        // Spinner selection callbacks are posted, so the looper is idled for sRegion to update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String nextBrowserUrl(IndexActivity activity) {
        // Each call pops one recorded intent, so two clicks need two calls.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void screenShowsTraditionalAndRestoresSavedDateAndRegion() {
        // Preferences are written before open so that onCreate finds them; the stored region is a
        // spinner position, and 4 selects 紐約 (UTC-5).
        RuntimeEnvironment.getApplication().getSharedPreferences(IndexActivity.filename, 0).edit()
                .putString("save_year", "1990").putString("save_month", "5").putString("save_day", "3")
                .putString("save_region", "4").commit();
        IndexActivity activity = open();

        assertEquals("請輸入出生年份，月份、日期。", text(activity, R.id.staticText));
        assertEquals("1990年5月3日", text(activity, R.id.textView_dob));
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("紐約 (UTC-5)", spinner.getSelectedItem());
        // sRegion keeps only the offset, -5 for position 4.
        assertEquals("-5", activity.sRegion);
        assertEquals(View.VISIBLE, activity.download1ImageButton.getVisibility());
        // The second download image stays hidden until a query succeeds.
        assertEquals(View.INVISIBLE, activity.download2ImageButton.getVisibility());
        assertTrue(((AnimationDrawable) activity.download1ImageButton.getBackground()).isRunning());
        assertEquals(R.drawable.download_first, shadowOf(activity.download1ImageButton.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void zhCnGetsSimplifiedTextsListsImagesForumAndToasts() {
        IndexActivity activity = open();

        assertEquals("请输入出生年份，月份、日期。", text(activity, R.id.staticText));
        assertEquals("选择出生日期", text(activity, R.id.textView_dob));
        assertEquals("公众论坛", text(activity, R.id.forumLink));
        assertEquals("奇门遁甲每日财运简介，请按此", text(activity, R.id.detailLink));
        // With nothing saved, position 0 shows the prompt entry.
        assertEquals("所在地时间", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(R.drawable.download_first_sim, shadowOf(activity.download1ImageButton.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.download_second_sim, shadowOf(activity.download2ImageButton.getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.button_forum).performClick();
        // Under zh-rCN the forum button opens scforumPath instead of tcforumPath.
        assertEquals(activity.scforumPath, nextBrowserUrl(activity));

        activity.iYear = 1990;
        activity.findViewById(R.id.button_query).performClick();
        assertEquals("请输入出生月份", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datePickerChoiceShowsAsChineseDate() {
        IndexActivity activity = open();
        pickDateAndRegion(activity, 0);

        assertEquals("1990年5月3日", text(activity, R.id.textView_dob));
    }

    @Test
    public void regionChoicePicksItsOffset() {
        IndexActivity activity = open();
        pickDateAndRegion(activity, 2);

        assertEquals("東京 (UTC+9)", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        // The offset is stored without a plus sign: UTC+9 gives 9.
        assertEquals("9", activity.sRegion);
    }

    @Test
    public void cancelRestoresPromptsAndUnsetsDateAndRegion() {
        IndexActivity activity = open();
        pickDateAndRegion(activity, 1);
        ((TextView) activity.findViewById(R.id.textView_result1)).setText("out");
        activity.download1ImageButton.setVisibility(View.INVISIBLE);

        activity.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("選擇出生日期", text(activity, R.id.textView_dob));
        assertEquals("", text(activity, R.id.textView_result1));
        assertEquals(View.VISIBLE, activity.download1ImageButton.getVisibility());
        // A query right after cancel reports a missing year, showing that iYear was cleared too.
        activity.findViewById(R.id.button_query).performClick();
        assertEquals("請輸入出生年份", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forumLinkAndButtonOpenTraditionalForum() {
        IndexActivity activity = open();

        activity.findViewById(R.id.forumLink).performClick();
        assertEquals(activity.tcforumPath, nextBrowserUrl(activity));
        activity.findViewById(R.id.button_forum).performClick();
        assertEquals(activity.tcforumPath, nextBrowserUrl(activity));
    }

    @Test
    public void downloadImageOpensDownloadPage() {
        IndexActivity activity = open();

        activity.findViewById(R.id.imageButton_download1).performClick();
        assertEquals(activity.downloadAppPath, nextBrowserUrl(activity));
    }
}

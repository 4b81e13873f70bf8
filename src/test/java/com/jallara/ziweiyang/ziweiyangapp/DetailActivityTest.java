/*
 * Checks DetailActivity as reached from IndexActivity's detail link. The started intent is
 * captured and replayed into a fresh DetailActivity. Its WebView shadow then reports which asset
 * page was loaded for each locale and exposes the JavaScript interface the page calls.
 */
package com.jallara.ziweiyang.ziweiyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    static DetailActivity openFromDetailLink() {
        IndexActivity index = IndexActivityTest.open();
        index.findViewById(R.id.detailLink).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        // Confirms the link targets DetailActivity before the intent is reused to build it.
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    static ShadowWebView browser(DetailActivity detail) {
        return shadowOf((WebView) detail.findViewById(R.id.mybrowser));
    }

    @Test
    public void introPageLoadsAndItsControlClosesTheScreen() throws Exception {
        DetailActivity detail = openFromDetailLink();
        ShadowWebView browser = browser(detail);
        assertEquals("file:///android_asset/fortune.html", browser.getLastLoadedUrl());
        try (InputStream page = detail.getAssets().open("fortune.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The page must both carry the intro title and call the exposed ok object, or the
            // close path checked below could not be reached from the page.
            assertTrue(html.contains("奇門遁甲每日財運簡介") && html.contains("ok.performClick()"));
        }

        Object ok = browser.getJavascriptInterface("ok");
        // The interface comes back as Object, so its performClick is invoked by reflection, as the
        // page's script would call it.
        ok.getClass().getMethod("performClick").invoke(ok);
        assertTrue(detail.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void zhCnLoadsSimplifiedPage() {
        assertEquals("file:///android_asset/fortune_sim.html", browser(openFromDetailLink()).getLastLoadedUrl());
    }
}

/*
 * Shows a full-screen WebView with a bundled HTML page, choosing the simplified-Chinese page only
 * for the zh_CN locale. Scripts on that page can call ok.performClick() to close this screen.
 */
package com.jallara.ziweiyang.ziweiyangapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public class DetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("fortuneapp","DetailActivity");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this runs first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_detail);

        WebView myBrowser = findViewById(R.id.mybrowser);
        WebSettings ws = myBrowser.getSettings();
        ws.setJavaScriptEnabled(true);

        // Only an exact zh_CN match picks the simplified page, so zh_TW or plain zh get
        // fortune.html.
        if ( Locale.getDefault().toString().equalsIgnoreCase("zh_CN") ) {
            myBrowser.loadUrl("file:///android_asset/fortune_sim.html");
        }
        else {
            myBrowser.loadUrl("file:///android_asset/fortune.html");
        }

        // Registers the object under the JavaScript name "ok", and JavaScript is enabled above.
        myBrowser.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick() {
                //auto back
                Log.d("fortuneapp","key clicked, back now");
                // Finishing returns to the screen that opened this one.
                finish();
            }

        }, "ok");

    }
}

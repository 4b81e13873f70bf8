package com.jallara.ziweiyang.ziweiyangapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Splash screen shown for about 2 s before the index screen.
 */
public class MainActivity extends AppCompatActivity {

    private Thread myThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        Log.d("fortuneapp","splash started");

        // Sleeps off the main thread so the splash keeps drawing, then finishes so back does not
        // return here. onDestroy interrupts the sleep, so a rotated or left splash opens nothing.
        myThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(2000);
                    Intent i = new Intent(getApplicationContext(), IndexActivity.class);
                    startActivity(i);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        myThread.start();
        Runtime.getRuntime().gc();

    }

    @Override
    protected void onDestroy() {
        myThread.interrupt();
        super.onDestroy();
    }

}

/*
 * A full-screen, untitled splash activity that finishes itself after a timeout and returns
 * RESULT_OK. The colors and timeout come from intent extras, defaulting to 0, 0 and 1000 ms, or
 * from saved state. A non-zero primary color tints the splash block. A background thread counts in
 * 100 ms steps while running is true, then finishes the activity; back only shows a toast.
 */
package com.rensaro.nui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SplashActivity extends Activity {

    private int primaryColor;
    private int primaryColorDark;
    private int timeout;
    /**
     * Clearing this ends the wait loop early, after which the thread still finishes the activity.
     */
    protected boolean running = true;
    private Thread timerThread;

    /**
     * Restored state holds all three keys, as onSaveInstanceState saves them.
     */
    protected void loadState(Bundle state) {
        if (state == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                primaryColor = 0;
                primaryColorDark = 0;
                timeout = 1000;
            } else {
                primaryColor = extras.getInt("primary_color", 0);
                primaryColorDark = extras.getInt("primary_color_dark", 0);
                timeout = extras.getInt("timeout", 1000);
            }
        } else {
            primaryColor = (Integer) state.getSerializable("primary_color");
            primaryColorDark = (Integer) state.getSerializable("primary_color_dark");
            timeout = (Integer) state.getSerializable("timeout");
        }
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.nui_splash);

        loadState(savedInstanceState);

        // 0 means keep the layout's own background.
        if (primaryColor != 0) {
            ((LinearLayout) findViewById(R.id.splash_block)).setBackgroundColor(primaryColor);
        }

        timerThread = new Thread(){
            @Override
            public void run(){
                try {
                    int waited = 0;
                    // Counts whole 100 ms steps, e.g. timeout 250 sleeps at waited 0, 100 and 200,
                    // so about 300 ms pass before finishing.
                    while(running && (waited < timeout)) {
                        sleep(100);
                        if(running) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs after a timeout, after running is cleared, or after
                    // an interrupt, so each path ends the splash with RESULT_OK.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        };

        timerThread.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("primary_color", primaryColor);
        outState.putSerializable("primary_color_dark", primaryColorDark);
        outState.putSerializable("timeout", timeout);
    }
}

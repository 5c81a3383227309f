/*
 * Splash screen that switches Wi-Fi on, asks for any missing runtime permissions, and copies
 * bundled images, audios, data.json and version into a mosqueClock folder when that folder does
 * not yet exist. When the background copy finishes it starts MyService, reads the setting object
 * from the stored data, and opens MainActivity three seconds later. After a permission request, a
 * full grant restarts the app and a partial grant loads with what was given. Fullscreen hiding
 * hides the action bar first, then applies immersive flags 300 ms later.
 */
package com.rensaro.mosqueclock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.nui.util.AppHelper;

public class SplashscreenActivity extends Activity {

    private android.view.View fullscreenView;
    private boolean uiVisible;
    private final Handler handler = new Handler();

    /**
     * Cancels any queued hide first, so only the latest delay counts.
     */
    private void scheduleHide(int delay) {
        handler.removeCallbacks(this.hideRunnable);
        handler.postDelayed(this.hideRunnable, delay);
    }


    private final Runnable applyFullscreenFlags = new Runnable() {@SuppressLint("InlinedApi")
        @Override
        public void run() {
            fullscreenView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
        }
    };

    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            enterFullscreen();
        }
    };
    private final android.view.View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {
        @Override
        public boolean onTouch(android.view.View view, MotionEvent motionEvent) {
            // A touch delays the hide by three seconds and is not consumed.
            scheduleHide(3000);
            return false;
        }
    };

    private void enterFullscreen() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide(); // hide action bar
        }

        uiVisible = false;
        handler.removeCallbacks(showActionBarRunnable);
        // Immersive flags follow 300 ms after the action bar is hidden.
        handler.postDelayed(applyFullscreenFlags, 300);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        uiVisible = true;
        fullscreenView = findViewById(R.id.fullscreen_content);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);



        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            // Turns Wi-Fi on only when it is off.
            wifiManager.setWifiEnabled(true);
        }


        // Each entry is checked at runtime; if any one is not granted, the whole list is
        // requested.
        String[] permissions = new String[]{
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };

        // If any permission is missing, loading waits for the answer to the request.
        if (!hasPermissions(this, permissions)) {
            requestPermissions(permissions, permissionRequestCode);
        } else {
            new LoadDataTask().execute();
        }


    }

    /**
     * Stops at the first permission not granted; a null context, a null array or an empty list all
     * count as granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise this screen's permission
     * request.
     */
    private int permissionRequestCode = 1;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        scheduleHide(100);
    }

    /**
     * Copies bundled files into storage off the UI thread, then launches the main screen from the
     * UI thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Copying happens only while the mosqueClock folder is absent, so later starts skip
            // it.
            if (!AppHelper.exists(SplashscreenActivity.this, "mosqueClock")) {
                try {
                    AppHelper.copyFolder(SplashscreenActivity.this, "images", "mosqueClock/images");
                    AppHelper.copyFolder(SplashscreenActivity.this, "audios", "mosqueClock/audios");
                    // data.json and version are the files that MosqueData.loadData and loadVersion
                    // read back.
                    AppHelper.writeFile(SplashscreenActivity.this, "data.json", AppHelper.getFile(SplashscreenActivity.this, "mosqueClock/data.json"));
                    AppHelper.writeFile(SplashscreenActivity.this, "version", AppHelper.getFile(SplashscreenActivity.this, "mosqueClock/version"));


                } catch (IOException e) {
                    // A failed copy is only logged; launching still goes ahead.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            launchMain(aVoid);
        }

        protected void launchMain(Void result) {

            // MyService starts before the main screen opens.
            SplashscreenActivity.this.startService(new Intent(SplashscreenActivity.this, MyService.class));
            JSONObject data = MosqueData.loadData(SplashscreenActivity.this);
            try {

                // The setting object is handed to MainActivity through launchActivity; if the key
                // is missing, a JSONException is logged and MainActivity is not opened.
                JSONObject settings = data.getJSONObject("setting");
                Handler handler = new Handler();
                // Posted three seconds later so the splash stays on screen that long.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        AppHelper.launchActivity(SplashscreenActivity.this, com.rensaro.mosqueclock.MainActivity.class, 300, settings, true);
                    }
                }, 3000);


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Once every permission is granted the app restarts, and the fresh start loads. A denied
        // answer is not asked again: loading goes on with the permissions given.
        if(requestCode == permissionRequestCode){
            // Checks only the permissions in this answer.
            if (hasPermissions(this, permissions)) {
                restartApp();
            } else {
                new LoadDataTask().execute();
            }
        }
    }

    /**
     * Schedules this splash screen to launch 100 ms from now through AlarmManager, then ends the
     * process; the fresh start finds the permissions granted and loads directly.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(getApplicationContext(), SplashscreenActivity.class);
        int mPendingIntentId = 1;
        // FLAG_CANCEL_CURRENT replaces any earlier pending restart with the same id.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

}

/*
 * Shows a full-screen settings page served by a local HTTP server in a WebView, with JavaScript on
 * and every link kept inside the view. A delayed hide removes the action bar and then applies
 * immersive system UI flags. A file input on the page opens the system chooser, and the chosen
 * file comes back through onActivityResult to the callback kept in uploadCallback.
 */
package com.rensaro.mosqueclock;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SettingActivity extends Activity {

    private WebView webView;
    /**
     * Pending answer for the page's file chooser; it is set when the chooser opens and cleared
     * once a result is delivered.
     */
    private ValueCallback<Uri> uploadCallback;
    private android.view.View fullscreenView;
    private final Handler handler = new android.os.Handler();
    private boolean uiVisible;


    /**
     * Removing first keeps a single pending hide, so each call restarts the countdown instead of
     * stacking hides.
     */
    private void scheduleHide(int delay) {
        handler.removeCallbacks(this.hideRunnable);
        handler.postDelayed(this.hideRunnable, delay);
    }


    private final Runnable applyFullscreenFlags = new Runnable() {
        @SuppressLint("InlinedApi")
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
            // Each touch pushes the next hide three seconds out; returning false lets the touch
            // still reach the view.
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
        // Cancels a queued show so it cannot bring the action bar back after this hide.
        handler.removeCallbacks(showActionBarRunnable);
        // System bars are hidden 300 ms after the action bar.
        handler.postDelayed(applyFullscreenFlags, 300);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Code 1 is the one used when the file chooser is started in onCreate.
        if (requestCode == 1) {
            if (null == uploadCallback){ return;}
            // A cancelled chooser or missing data passes null, which the WebView treats as no file
            // chosen.
            android.net.Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
            uploadCallback.onReceiveValue(result);
            // Cleared so a later result with code 1 does not answer the same chooser twice.
            uploadCallback = null;
        }

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        uiVisible = true;
        fullscreenView = findViewById(R.id.fullscreen_content);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Pages come from a server on this device at port 8080.
        String url = "http://localhost:8080";

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                uploadCallback = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri value) {
                        // Wraps the single chosen Uri in the array the WebView callback expects,
                        // or passes null when nothing was chosen.
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
                    }
                };
                // Returning true tells the WebView that the app will answer through
                // filePathCallback.
                startActivityForResult(params.createIntent(), 1);
                return true;
            }
        });
        webView.loadUrl(url);

    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        scheduleHide(100);
    }


    public class PageWebClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView; returning true stops the default handling.
            view.loadUrl(url);
            return true;
        }

    }

}

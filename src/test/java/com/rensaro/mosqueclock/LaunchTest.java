/*
 * Drives the app from its launcher the way a device would and checks the start-up paths. These are
 * the first-run copy of data into the mosqueClock folder, the service start, the settings handed
 * to MainActivity, the permission request when nothing is granted, going on after a denial, and
 * the boot broadcast reopening MainActivity. launch and loaded share the waiting: they poll the
 * main looper until a service start is queued, then let the 3 s delay pass and take the opened
 * activity. Each test starts with an empty stdin and ends with TestData.closeMain.
 */
package com.rensaro.mosqueclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.rensaro.nui.util.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Eight entries; the missing-permission test expects a request for exactly this many, and the
     * denial test answers with one result each.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyStdin() {
        System.setIn(new ByteArrayInputStream(new byte[0]));
    }

    @After
    public void closeMain() throws Exception {
        TestData.closeMain();
    }

    /** Opens the launcher and waits for the first-run copy and the 3 s delay; gives what it opened. */
    private Intent launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is not the splash screen, which every later step
        // relies on.
        assertEquals(SplashscreenActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup();
        return loaded();
    }

    /** Waits for the copy and the 3 s delay; gives the activity opened last. */
    private Intent loaded() throws Exception {
        // At most 100 rounds of 50 ms, about 5 s of wall time, for the background copy to finish;
        // peek leaves the service intent queued so a test can still take it.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchCopiesDataStartsServiceAndOpensMainWithSettings() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent main = launch();

        File dir = AppHelper.getFile(app, "mosqueClock");
        assertTrue(new File(dir, "data.json").isFile());
        assertTrue(new File(dir, "version").isFile());
        assertTrue(new File(dir, "images/slide/slide1.png").isFile());
        assertTrue(new File(dir, "audios/adzan.mp3").isFile());
        // Taking the service here empties the queue, so the second launch below waits for a new
        // start rather than seeing this one.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        JSONObject settings = new JSONObject(main.getStringExtra("settings"));
        assertEquals("Masjid Al-Ikhlas", settings.getString("name"));

        // A second start keeps the edited data file: the copy is for the first run only.
        AppHelper.writeFile(MosqueData.loadData(app).put("users", new org.json.JSONArray()).toString(),
                new File(dir, "data.json").getPath());
        // The users array written just above must survive this launch, which shows data.json was
        // not copied again.
        launch();
        assertEquals(0, MosqueData.loadData(app).getJSONArray("users").length());
    }

    @Test
    public void missingPermissionAsksForAllEightAndOpensNothing() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // Four seconds of looper time, past the 3 s delay, so a delayed open would have shown up
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(8, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        assertNull(shadowOf(app).getNextStartedService());
        // The only screen opened is the system's permission dialog.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // With no permission granted the data folder is never created.
        assertTrue(!AppHelper.exists(app, "mosqueClock"));
    }

    @Test
    public void deniedPermissionsAreNotAskedAgainAndLoadingGoesOn() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        int[] denied = new int[PERMISSIONS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Request code 1 with every permission denied; the splash must still go on to load and
        // open MainActivity.
        splash.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertEquals(MainActivity.class.getName(), loaded().getComponent().getClassName());
        // Exactly one activity is opened after the denial, with no second permission request.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootOpensMainActivityWithTheLastSettings() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        TestData.install(app);
        TestData.set(app, "layout", "2");
        launch();

        // User handle 0 is put on the broadcast; idle then delivers it to the app's receivers on
        // the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Masked so only this flag is checked; an activity started from outside an activity needs
        // a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(opened.getStringExtra("settings"));

        // Layout 2 hides the mosque block, so GONE shows the screen took its settings from the
        // stored data rather than from an extra.
        assertEquals(View.GONE, TestData.openMain(opened).findViewById(R.id.mosque_content).getVisibility());
    }
}

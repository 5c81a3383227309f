/*
 * Runs the whole app under Robolectric for a set span of wall-clock time, acting as the device's
 * system. After granting permissions and faking media durations, it opens the launcher activity.
 * It then loops: it sleeps 50 ms, advances the main looper by the real time that passed, creates
 * or restarts the single service for each queued service start, and opens every queued activity.
 * Once a minute it prints the texts shown by the last MainActivity. The main, service and startId
 * fields carry this state between loop rounds and the open calls.
 */
package com.rensaro.mosqueclock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app on Robolectric as a device would. Not a test (left out of the test run):
 * mvn -B test -Dtest=AppStart -Dstart.minutes=10
 * The user grants the permissions, the launcher opens SplashscreenActivity, and every activity and
 * service the app asks for is started in turn while the main looper runs in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Views of MainActivity read by print, in the order their texts appear on each printed line;
     * each must be a TextView.
     */
    private static final int[] TEXTS = {R.id.mosque_name, R.id.mosque_address, R.id.tv_second,
            R.id.tv_day, R.id.tv_date, R.id.tv_day_hijri, R.id.tv_date_hijri, R.id.imsak, R.id.subuh,
            R.id.terbit, R.id.dzuhur, R.id.ashar, R.id.maghrib, R.id.isya, R.id.slide_text};

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity main;
    private ServiceController<MyService> service;
    /**
     * Counts service starts, so each startCommand gets the next id: 1, 2, 3 and on.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // An empty stdin makes any read from System.in end at once instead of waiting on the
        // console.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // Every media player reports 3000 ms with no preparation delay, the same length
        // registerAudios gives the metadata reader.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        TestData.installHotspot(app);
        System.out.println("Data folder: " + new File(Environment.getExternalStorageDirectory(), "mosqueClock"));
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // Defaults to 60 minutes; -Dstart.minutes=10 gives an end 600000 ms after now.
        long minutes = Long.getLong("start.minutes", 60);
        long end = System.currentTimeMillis() + minutes * 60000;
        long last = System.currentTimeMillis();
        long nextPrint = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Idling by the measured gap rather than a fixed 50 ms keeps looper time in step with
            // the wall clock even when a round runs long, so a post delayed by 3 s runs about 3 s
            // later.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // A running service gets the new start only, as on a device.
                if (this.service == null) {
                    this.service = Robolectric.buildService(MyService.class, service).create();
                    System.out.println("Started " + service.getComponent().getShortClassName());
                }
                this.service.startCommand(0, ++startId);
            }
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                open(next);
            }
            // nextPrint starts at 0, so the first line prints as soon as a MainActivity exists,
            // then one per minute after that.
            if (main != null && now >= nextPrint) {
                nextPrint = now + 60000;
                print();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // Explicit intents name their class; implicit ones are resolved through the package
        // manager to the matching activity.
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        System.out.println("Opening " + type.getSimpleName());
        // Run before each open so mp3s copied into the data folder since the last open also get a
        // duration.
        registerAudios();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof MainActivity) {
            main = activity;
        }
    }

    /** Lets the duration reader know the data folder's mp3s (a few seconds each), as a device does. */
    private void registerAudios() {
        // listFiles gives null when the folder is missing, as before the first-run copy, so the
        // loop then runs over an empty array.
        File[] files = new File(Environment.getExternalStorageDirectory(), "mosqueClock/audios").listFiles();
        for (File file : files == null ? new File[0] : files) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        }
    }

    private void print() {
        StringBuilder line = new StringBuilder(new SimpleDateFormat("HH:mm:ss").format(new Date()));
        for (int id : TEXTS) {
            TextView text = main.findViewById(id);
            line.append(" | ").append(text.getText());
        }
        View adzan = main.findViewById(R.id.adzan_content);
        line.append(" | adzan ").append(adzan.getVisibility() == View.VISIBLE ? "shown" : "hidden");
        System.out.println(line);
    }
}

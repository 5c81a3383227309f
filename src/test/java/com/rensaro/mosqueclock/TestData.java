/*
 * Test helper that prepares the app's data folder and opens MainActivity under Robolectric.
 * install must run first, because data, set, mainIntent and openMain all read data.json from the
 * folder it lays out. set rewrites that file, so a MainActivity opened afterwards sees the change.
 * Every activity opened through openMain is recorded, and closeMain must be called afterwards, as
 * in an @After method, so that their clock and iqomah threads stop before the next test.
 */
package com.rensaro.mosqueclock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.rensaro.nui.util.AppHelper;

import device.HotspotWifiManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** Lays out the data folder as the splash screen's first run does, and builds the intent it sends. */
public class TestData {
    /**
     * Shared by every test in the JVM, so activities from one test stay listed until closeMain
     * empties the list.
     */
    private static final List<MainActivity> opened = new ArrayList<>();

    public static void install(Context context) throws Exception {
        // Any read from standard input during a test gets end of stream at once instead of waiting
        // on the console.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        AppHelper.copyFolder(context, "images", "mosqueClock/images");
        AppHelper.copyFolder(context, "audios", "mosqueClock/audios");
        AppHelper.writeFile(context, "data.json", AppHelper.getFile(context, "mosqueClock/data.json"));
        AppHelper.writeFile(context, "version", AppHelper.getFile(context, "mosqueClock/version"));
    }

    /** Installs the stand-in for a hotspot device's Wi-Fi service, as the start does; returns it. */
    public static WifiManager installHotspot(Application app) throws Exception {
        WifiManager wifi = new HotspotWifiManager(app, (WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.WIFI_SERVICE, wifi);
        return wifi;
    }

    /**
     * Each call reads the file as it is now, so set can change one key and write every other value
     * back unchanged.
     */
    public static JSONObject data(Context context) {
        return MosqueData.loadData(context);
    }

    /** Writes the data file with one setting changed. */
    public static void set(Context context, String key, Object value) throws Exception {
        JSONObject data = data(context);
        // put replaces an existing key. If the file has no "setting" object, getJSONObject throws
        // a JSONException.
        data.getJSONObject("setting").put(key, value);
        AppHelper.writeFile(data.toString(), AppHelper.getStoragePath(context, "mosqueClock/data.json"));
    }

    /** The intent SplashscreenActivity's launch gives MainActivity: the data file's settings. */
    public static Intent mainIntent(Context context) throws Exception {
        // The settings object travels as a JSON string, so the activity receives exactly what set
        // last wrote.
        return new Intent(context, MainActivity.class)
                .putExtra("settings", data(context).getJSONObject("setting").toString());
    }

    /** Opens MainActivity with the intent the splash gives it. */
    public static MainActivity openMain(Context context) throws Exception {
        return openMain(mainIntent(context));
    }

    public static MainActivity openMain(Intent intent) {
        // setup() takes the activity through create, start and resume, so its threads are already
        // running when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        opened.add(activity);
        return activity;
    }

    /** Stops the clock and iqomah threads of the MainActivities opened, so none ticks into a later test. */
    public static void closeMain() throws Exception {
        for (MainActivity activity : opened) {
            for (String name : new String[] {"clockThread", "iqomahThread"}) {
                // Reflection reads the private fields. Renaming either field makes
                // getDeclaredField throw NoSuchFieldException.
                Field field = MainActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                Thread thread = (Thread) field.get(activity);
                if (thread != null) {
                    // join has no timeout: it waits until the thread has ended after the
                    // interrupt.
                    thread.interrupt();
                    thread.join();
                }
            }
        }
        // Emptied so a later call does not interrupt and join the same activities again.
        opened.clear();
    }
}

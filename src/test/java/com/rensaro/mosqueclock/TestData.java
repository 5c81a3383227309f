package com.rensaro.mosqueclock;

import android.content.Context;
import android.content.Intent;

import com.rensaro.nui.util.AppHelper;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

/** Lays out the data folder as the splash screen's first run does, and builds the intent it sends. */
public class TestData {
    public static void install(Context context) throws Exception {
        System.setIn(new ByteArrayInputStream(new byte[0]));
        AppHelper.copyFolder(context, "images", "mosqueClock/images");
        AppHelper.copyFolder(context, "audios", "mosqueClock/audios");
        AppHelper.writeFile(context, "data.json", AppHelper.getFile(context, "mosqueClock/data.json"));
        AppHelper.writeFile(context, "version", AppHelper.getFile(context, "mosqueClock/version"));
    }

    public static JSONObject data(Context context) {
        return MosqueData.loadData(context);
    }

    /** Writes the data file with one setting changed. */
    public static void set(Context context, String key, Object value) throws Exception {
        JSONObject data = data(context);
        data.getJSONObject("setting").put(key, value);
        AppHelper.writeFile(data.toString(), AppHelper.getStoragePath(context, "mosqueClock/data.json"));
    }

    /** The intent SplashscreenActivity's launch gives MainActivity: the data file's settings. */
    public static Intent mainIntent(Context context) throws Exception {
        return new Intent(context, MainActivity.class)
                .putExtra("settings", data(context).getJSONObject("setting").toString());
    }
}

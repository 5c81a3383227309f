/*
 * Static helpers with no shared state except the settings string kept in the nui_app_helper
 * preferences. getStoragePath builds every storage path, and getFile, exists and copyFolder use
 * it. Every stream copy goes through copy, which closes both streams. launchActivity stores the
 * settings JSON and passes it as an extra. loadSettings reads it back, preferring the saved state,
 * then the intent, then the stored copy.
 */
package com.rensaro.nui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File, asset, audio and launch helpers shared by the app and the nui screens. Paths given as
 * "relative" are under the external storage directory.
 */
public class AppHelper {
    private static final String TAG = "AppHelper";
    private static final String SETTINGS = "settings";

    /**
     * A count of 0 or below appends nothing.
     */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static String getStoragePath(Context context, String relative) {
        // context is not used; the path depends only on the storage root. relative is appended
        // after one slash, so a leading slash in it gives a double slash.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + relative;
    }

    public static File getFile(Context context, String relative) {
        return new File(getStoragePath(context, relative));
    }

    public static boolean exists(Context context, String relative) {
        return getFile(context, relative).exists();
    }

    /** Returns the file's text, or null when it cannot be read. */
    public static String readText(String path) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // returns null. copy closes the stream even when reading fails.
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The bytes are collected first and decoded once, so a multi-byte character split across
        // two reads is not broken.
        return out.toString("UTF-8");
    }

    public static void writeFile(String content, String path) throws IOException {
        File file = new File(path);
        // path must have a parent folder, because getParentFile is used directly.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // FileOutputStream truncates, so any existing file is overwritten.
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Copies one asset to target, creating its folder. */
    public static void writeFile(Context context, String asset, File target) throws IOException {
        target.getParentFile().mkdirs();
        // copy closes both the asset stream and the output.
        copy(context.getAssets().open(asset), new FileOutputStream(target));
    }

    /** Copies an asset folder, with its sub-folders, to a path under external storage. */
    public static void copyFolder(Context context, String assetDir, String target) throws IOException {
        // assetDir is relative to the assets root, and target is relative to external storage.
        String[] names = context.getAssets().list(assetDir);
        getFile(context, target).mkdirs();
        for (String name : names) {
            String asset = assetDir + "/" + name;
            // A name with listed children is copied as a folder, recursively. A name with no
            // children is copied as a file.
            String[] children = context.getAssets().list(asset);
            if (children != null && children.length > 0) {
                copyFolder(context, asset, target + "/" + name);
            } else {
                writeFile(context, asset, getFile(context, target + "/" + name));
            }
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        copy(new FileInputStream(source), new FileOutputStream(target));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream. Only the bytes read are written; for
            // example, a last read of 100 bytes writes 100 of the 8192.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** The last segment of an uploaded file name, which browsers may send with a path. */
    public static String getFileName(String name) {
        if (name == null) {
            return null;
        }
        // Both separators are checked, so C:\a\b.jpg gives b.jpg. A name with no separator is kept
        // whole, since -1 + 1 = 0.
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    public static void playAudioFile(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player releases itself once playback ends, so callers keep no reference
                    // to it.
                    mp.release();
                }
            });
            // prepare is synchronous and blocks until the source is ready.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + path + ": " + e);
            // Any failure during setup releases the player at once.
            player.release();
        }
    }

    /** The audio's length in whole minutes, 0 when it cannot be read. */
    public static int getAudioDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds and integer division truncates, so 179999 ms gives 2
            // minutes.
            return millis == null ? 0 : (int) (Long.parseLong(millis) / 60000);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot read the duration of " + path + ": " + e);
            return 0;
        } finally {
            // Any exception from release is swallowed, so it cannot replace the returned value.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens cls with the settings as the "settings" extra and keeps them as the last ones given,
     * for an activity that is later opened without them (at boot).
     */
    public static void launchActivity(Activity activity, Class<?> cls, int requestCode, JSONObject settings, boolean finish) {
        // A null settings object is sent and stored as {}.
        String text = settings == null ? "{}" : settings.toString();
        // apply saves asynchronously; the extra carries the same text for this launch.
        prefs(activity).edit().putString(SETTINGS, text).apply();
        Intent intent = new Intent(activity, cls);
        intent.putExtra(SETTINGS, text);
        activity.startActivityForResult(intent, requestCode);
        if (finish) {
            activity.finish();
        }
    }

    /** The settings launchActivity passed: from the saved state, the intent, or the last ones given. */
    public static JSONObject loadSettings(Activity activity, Bundle state) {
        String text = null;
        if (state != null) {
            text = state.getString(SETTINGS);
        }
        if (text == null && activity.getIntent() != null) {
            text = activity.getIntent().getStringExtra(SETTINGS);
        }
        if (text == null) {
            // When nothing has been stored yet, the result is {}.
            text = prefs(activity).getString(SETTINGS, "{}");
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Private preferences file, used here only for the settings key.
        return context.getSharedPreferences("nui_app_helper", Context.MODE_PRIVATE);
    }
}

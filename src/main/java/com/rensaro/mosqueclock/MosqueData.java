/*
 * Holds Arabic day-name and Islamic month-name tables, and reads the stored data and version files
 * from paths under mosqueClock built by AppHelper.getStoragePath.
 */
package com.rensaro.mosqueclock;

import android.content.Context;

import com.rensaro.nui.util.AppHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MosqueData {

    /**
     * Keyed 1 to 7; a lookup with any other key returns null.
     */
    static public HashMap<Integer, String> dayNames = new HashMap<>();
    static{
        dayNames.put( 1, "Al-Itsnayn");
        dayNames.put( 2, "Ats-Tsalaatsa'");
        dayNames.put( 3, "Al-Arbaa-a");
        dayNames.put( 4, "Al-Khamsah");
        dayNames.put( 5, "Al-Jumu'ah");
        dayNames.put( 6, "As-Sabt");
        dayNames.put( 7, "Al-Ahad");
    }

    /**
     * Keyed 1 to 12 in calendar order, Muharram first; any other key returns null.
     */
    static public HashMap<Integer, String> monthNames = new HashMap<>();
    static{
        monthNames.put( 1, "Muharram");
        monthNames.put( 2, "Safar");
        monthNames.put( 3, "Rabiul Awal");
        monthNames.put( 4, "Rabiul Akhir");
        monthNames.put( 5, "Jumadil Awal");
        monthNames.put( 6, "Jumadil Akhir");
        monthNames.put( 7, "Rajab");
        monthNames.put( 8, "Sya'ban");
        monthNames.put( 9, "Ramadhan");
        monthNames.put( 10, "Syawal");
        monthNames.put( 11, "Dzulkaidah");
        monthNames.put( 12, "Dzulhijjah");
    }

    /**
     * Parses the whole file as one JSON object and returns null when the text is not valid JSON,
     * so callers must check before use.
     */
    public static JSONObject loadData(Context context){
        String fname = AppHelper.getStoragePath(context, "mosqueClock/data.json");
        String inp = AppHelper.readText(fname);
        JSONObject out = null;
        try {
            out = new JSONObject(inp);
        } catch (JSONException e) {
            e.printStackTrace();return null;
        }
        return out;
    }

    static public int loadVersion(Context context){
        String fname = AppHelper.getStoragePath(context, "mosqueClock/version");
        String inp = AppHelper.readText(fname);
        // parseInt does not trim, so the file must hold only digits with an optional sign;
        // anything else throws NumberFormatException.
        return Integer.parseInt(inp);
    }

    static public String getDataDir(Context context){
        return AppHelper.getStoragePath(context, "mosqueClock");
    }
}

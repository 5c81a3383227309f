/*
 * Edits the single "setting" object in dataJson, which holds location, prayer-time options,
 * juristic choice, layout and hijri correction. On a POST it overwrites each of these keys from
 * the form, echoes the submitted values into the template and saves. On every method it turns
 * juristic and layout into "selected" markers for the two pairs of options in setting.html.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Method;

import com.rensaro.mosqueclock.PageTemplate;

public class SettingPage extends PageTemplate {
    public SettingPage(Context context) {
        super(context, "setting.html");
    }

    @Override
    protected void init() {
        try {
            // A missing "setting" object throws here, and the outer catch skips both the POST
            // handling and the option markers.
            JSONObject setting = dataJson.getJSONObject("setting");
            if (request.getMethod() == Method.POST) {
                try {
                    Map<String, String> formData = request.getParms();
                    // Form fields that are absent come through as null, and put with null removes
                    // that key from the setting.
                    setting.put("name", formData.get("name"));
                    setting.put("address", formData.get("address"));
                    setting.put("lat", formData.get("lat"));
                    setting.put("lng", formData.get("lng"));
                    setting.put("fajr_degree", formData.get("fajr_degree"));
                    setting.put("isya_degree", formData.get("isya_degree"));
                    setting.put("imsak", formData.get("imsak"));
                    setting.put("fajr", formData.get("fajr"));
                    setting.put("sunrise", formData.get("sunrise"));
                    setting.put("duhr", formData.get("duhr"));
                    setting.put("asr", formData.get("asr"));
                    setting.put("sunset", formData.get("sunset"));
                    setting.put("maghrib", formData.get("maghrib"));
                    setting.put("isya", formData.get("isya"));
                    setting.put("juristic", formData.get("juristic"));
                    setting.put("layout", formData.get("layout"));
                    setting.put("hijri_correction", formData.get("hijri_correction"));
                    // setting is the same object already held by dataJson, so this re-stores it
                    // under the same key.
                    dataJson.put("setting", setting);
                    // Submitted values are copied into the template only on a POST, so the page
                    // redisplays what was just saved.
                    templateValues.putAll(formData);
                    save();

                    templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengubah pengaturan</div>");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Juristic "1" selects the syafii option. Any other value, including a missing key,
            // selects hanafi.
            if (setting.optString("juristic").equals("1")) {
                templateValues.put("syafii_selected", "selected");
                templateValues.put("hanafi_selected", "");
            } else {
                templateValues.put("syafii_selected", "");
                templateValues.put("hanafi_selected", "selected");
            }

            // Layout "1" selects the standard option. Any other value, including a missing key,
            // selects custom.
            if (setting.optString("layout").equals("1")) {
                templateValues.put("standar_selected", "selected");
                templateValues.put("custom_selected", "");
            } else {
                templateValues.put("standar_selected", "");
                templateValues.put("custom_selected", "selected");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

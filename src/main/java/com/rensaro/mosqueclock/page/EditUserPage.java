/*
 * Finds the first user whose id equals the "id" parameter. On a POST it replaces username,
 * password, fullname and level from the form, then persists with saveData(false). On every method
 * it fills user_edit.html with the user's current values, HTML-encoded, and chooses which level
 * option is selected. When no id matches, none of these template values are set.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Method;

import com.rensaro.mosqueclock.PageTemplate;

public class EditUserPage extends PageTemplate {
    public EditUserPage(Context context) {
        super(context, "user_edit.html");
    }

    @Override
    protected void init() {
        try {
            JSONArray users = dataJson.getJSONArray("users");

            String id = request.getParms().get("id");

            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);

                if (user.optString("id").equals(id)) {
                    if (request.getMethod() == Method.POST) {
                        Map<String, String> formData = request.getParms();

                        // Any field missing from the form is null, and put then removes that key.
                        // It reads back as "" below.
                        user.put("username", formData.get("username"));
                        user.put("password", formData.get("password"));
                        user.put("fullname", formData.get("fullname"));
                        user.put("level", formData.get("level"));

                        try {
                            users.put(i, user);

                            // This runs after the fields are replaced in place, so the write at
                            // index i stores the same object.
                            saveData(false);

                            templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengedit pengguna</div>");
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // These values are read after any update, so a POST shows the saved values.
                    templateValues.put("username", TextUtils.htmlEncode(user.optString("username")));
                    templateValues.put("password", TextUtils.htmlEncode(user.optString("password")));
                    templateValues.put("fullname", TextUtils.htmlEncode(user.optString("fullname")));

                    // "2" marks an administrator, as UserPage also labels it. Every other value,
                    // including a missing level, selects the plain user option.
                    if (user.optString("level").equals("2")) {
                        templateValues.put("admin_selected", "selected");
                        templateValues.put("user_selected", "");
                    } else {
                        templateValues.put("admin_selected", "");
                        templateValues.put("user_selected", "selected");
                    }

                    // The break limits edits and rendering to the first user with this id.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * On a POST, builds a user record from the username, password, fullname and level form fields,
 * appends it to dataJson's "users" array and persists it with saveData(false). Any other method
 * only renders user_add.html.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Method;

import com.rensaro.mosqueclock.PageTemplate;

public class AddUserPage extends PageTemplate {
    public AddUserPage(Context context) {
        super(context, "user_add.html");
    }

    @Override
    protected void init() {
        if (request.getMethod() == Method.POST) {
            // The id is the current time in milliseconds as a string. UserPage, EditUserPage and
            // DeleteUserPage all match users by this string.
            String id = System.currentTimeMillis()+"";

            Map<String, String> formData = request.getParms();

            try {
                JSONArray users = dataJson.getJSONArray("users");

                JSONObject user = new JSONObject();
                user.put("id", id);
                user.put("username", formData.get("username"));
                user.put("password", formData.get("password"));
                user.put("fullname", formData.get("fullname"));
                user.put("level", formData.get("level"));

                users.put(user);

                // This is skipped, along with the success alert, when "users" is missing and
                // getJSONArray throws.
                saveData(false);

                templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil menambahkan pengguna</div>");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

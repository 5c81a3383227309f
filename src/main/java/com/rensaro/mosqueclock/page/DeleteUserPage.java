/*
 * Deletes users by rebuilding the "users" array without every entry whose id equals the "id"
 * parameter, then persists with saveData(false) and redirects to /user. It has no template of its
 * own.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

public class DeleteUserPage extends PageTemplate {
    public DeleteUserPage(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        try {
            JSONArray newUsers = new JSONArray();
            JSONArray users = dataJson.getJSONArray("users");

            String id = request.getParms().get("id");

            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);

                // A slide with no id reads as "", which never equals a null parameter. So a
                // request without "id" keeps every user, while several users sharing one id are
                // all dropped.
                if (!user.optString("id").equals(id)) {
                    newUsers.put(user);
                }
            }

            dataJson.put("users", newUsers);

            saveData(false);

            setRedirect("/user");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Renders user.html with one table row per entry in dataJson's "users" array. Each row shows
 * username, a fixed password mask, full name and level, plus edit and delete links that carry the
 * user's id. The links get consecutive tab indexes continuing from 11, two per user.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

public class UserPage extends PageTemplate {
    public UserPage(Context context) {
        super(context, "user.html");
    }

    /**
     * The edit link gets tabIndex and the delete link tabIndex + 1. The increments are local, so
     * init advances its counter by 2 itself.
     */
    private String buildRow(JSONObject row, int tabIndex) {
        int editTabIndex = tabIndex++;
        int deleteTabIndex = tabIndex++;

        String level = "User";

        // Only the level string "2" is shown as Administrator. Any other value, including a
        // missing level, shows User.
        if (row.optString("level").equals("2")) {
            level = "Administrator";
        }

        return "                    <tr>" +
                "                        <td>"+TextUtils.htmlEncode(row.optString("username"))+"</td>" +
                "                        <td>******</td>" +
                "                        <td>"+TextUtils.htmlEncode(row.optString("fullname"))+"</td>" +
                "                        <td>"+level+"</td>" +
                "                        <td align=\"center\">" +
                "                            <a href=\"/edit_user?id="+row.optString("id")+"\" class=\"btn btn-info btn-sm\" tabindex=\""+editTabIndex+"\"><i class=\"fa fa-edit\"></i></a>" +
                "                            <a href=\"/delete_user?id="+row.optString("id")+"\" class=\"btn btn-danger btn-sm\" tabindex=\""+deleteTabIndex+"\"><i class=\"fa fa-trash\"></i></a>" +
                "                        </td>" +
                "                    </tr>";
    }

    @Override
    protected void init() {
        try {
            JSONArray users = dataJson.getJSONArray("users");

            StringBuilder rows = new StringBuilder();
            // For two users the links get tab indexes 11/12 and 13/14.
            int tabIndex = 11;

            for (int i = 0; i < users.length(); i++) {
                rows.append(buildRow(users.getJSONObject(i), tabIndex));

                tabIndex += 2;
            }

            templateValues.put("users", rows.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

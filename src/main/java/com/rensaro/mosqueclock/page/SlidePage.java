/*
 * Renders slide.html with one table row per entry in dataJson's "slides" array. Each row shows the
 * image, caption, duration in seconds, a published icon, and edit and delete links that carry the
 * slide's id. Each row's two links get consecutive tab indexes continuing from 11.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

public class SlidePage extends PageTemplate {
    public SlidePage(Context context) {
        super(context, "slide.html");
    }

    /**
     * Uses two tab indexes: the edit link gets tabIndex and the delete link tabIndex + 1. The
     * increments only change the local copy, so the caller must advance its own counter by 2.
     */
    private String buildRow(JSONObject row, int tabIndex) {
        int editTabIndex = tabIndex++;
        int deleteTabIndex = tabIndex++;

        String icon;

        // optInt converts the stored string "1" to 1. A missing or non-numeric publish value
        // becomes 0 and shows the remove icon.
        if (row.optInt("publish") == 1) {
            icon = "<i class=\"fa fa-check\">";
        } else {
            icon = "<i class=\"fa fa-remove\">";
        }

        // Image, caption and duration are HTML-encoded. The id goes into the query string
        // unchanged and is read back as the "id" parameter by the edit and delete pages.
        return "<tr>" +
            "    <td><img src=\"" + TextUtils.htmlEncode(row.optString("image")) + "\" style=\"max-height: 100px;\"/></td>" +
            "    <td>" + TextUtils.htmlEncode(row.optString("caption")) + "</td>" +
            "    <td>" + TextUtils.htmlEncode(row.optString("duration")) + " detik</td>" +
            "    <td align=\"center\">" + icon + "</td>" +
            "    <td nowrap align=\"center\">" +
            "        <a href=\"/edit_slide?id=" + row.optString("id") + "\" class=\"btn btn-info btn-sm\" tabindex=\"" + editTabIndex + "\"><i class=\"fa fa-edit\"></i></a>" +
            "        <a href=\"/delete_slide?id=" + row.optString("id") + "\" class=\"btn btn-danger btn-sm\" tabindex=\"" + deleteTabIndex + "\"><i class=\"fa fa-trash\"></i></a>" +
            "    </td>" +
            "</tr>";
    }

    @Override
    protected void init() {
        try {
            JSONArray slides = dataJson.getJSONArray("slides");

            StringBuilder rows = new StringBuilder();
            // Tab indexes start at 11 and rise by 2 per row. For three slides the links get 11/12,
            // 13/14 and 15/16.
            int tabIndex = 11;

            for (int i = 0; i < slides.length(); i++) {
                rows.append(buildRow(slides.getJSONObject(i), tabIndex));

                tabIndex += 2;
            }

            templateValues.put("slides", rows.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Deletes slides by rebuilding the "slides" array without every entry whose id equals the "id"
 * parameter, then saves and redirects to /slide. It passes no template to its constructor, and
 * every successful path ends in the redirect.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

public class DeleteSlidePage extends PageTemplate {
    public DeleteSlidePage(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        try {
            JSONArray newSlides = new JSONArray();
            JSONArray slides = dataJson.getJSONArray("slides");

            String id = request.getParms().get("id");

            for (int i = 0; i < slides.length(); i++) {
                JSONObject slide = slides.getJSONObject(i);

                // A missing "id" parameter is null, and no string equals null, so every slide is
                // kept. Duplicate ids are all removed together.
                if (!slide.optString("id").equals(id)) {
                    newSlides.put(slide);
                }
            }

            dataJson.put("slides", newSlides);

            save();

            setRedirect("/slide");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Finds the first slide whose id equals the "id" parameter. On a POST it overwrites caption,
 * duration and publish, copies any uploaded image into the slide folder and repoints "image", then
 * writes the slide back and saves. On every method it fills the slide_edit.html fields from the
 * slide's current values, HTML-encoded. When no slide matches, none of these template values are
 * set.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Method;

import com.rensaro.mosqueclock.PageTemplate;
import com.rensaro.nui.util.AppHelper;

public class EditSlidePage extends PageTemplate {
    public EditSlidePage(Context context) {
        super(context, "slide_edit.html");
    }

    /**
     * This mirrors AddSlidePage's check: the canonical path must stay under the slide folder plus
     * a separator, so a name that climbs out with ".." throws IOException.
     */
    private File slideImageFile(String fileName) throws IOException {
        File dir = AppHelper.getFile(context, "mosqueClock/images/slide/");
        File target = AppHelper.getFile(context, "mosqueClock/images/slide/"+fileName);
        String base = dir.getCanonicalPath() + File.separator;
        if (fileName == null || !target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid image file name: " + fileName);
        }
        return target;
    }

    @Override
    protected void init() {
        try {
            JSONArray slides = dataJson.getJSONArray("slides");

            String id = request.getParms().get("id");

            for (int i = 0; i < slides.length(); i++) {
                JSONObject slide = slides.getJSONObject(i);

                // Only the first match is edited, because the break at the end of this block stops
                // the loop.
                if (slide.optString("id").equals(id)) {
                    if (request.getMethod() == Method.POST) {
                        String caption = request.getParms().get("caption");
                        String duration = request.getParms().get("duration");
                        String publish = request.getParms().get("publish");

                        // JSONObject.put with a null value removes the key. For example, if
                        // "publish" is absent from the form, optString later yields "" and the
                        // unchecked option is selected.
                        slide.put("caption", caption);
                        slide.put("duration", duration);
                        slide.put("publish", publish);

                        String imageFileName = AppHelper.getFileName(request.getParms().get("image"));

                        // Copy the uploaded file into the slide image folder
                        File file = new File(formParams.get("image"));
                        if (file != null) {
                            // An IOException from either a rejected name or a failed copy keeps
                            // the old image path, while the new text fields are still saved below.
                            try {
                                AppHelper.copyFile(file, slideImageFile(imageFileName));

                                slide.put("image", "images/slide/"+imageFileName);
                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // The slide was edited in place, so this stores the same object back
                            // at index i before saving.
                            slides.put(i, slide);

                            save();

                            templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengedit slide</div>");
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The values are read after any POST changes, so the form shows what was just
                    // saved. They are HTML-encoded because they go straight into the template.
                    templateValues.put("image", TextUtils.htmlEncode(slide.optString("image")));
                    templateValues.put("caption", TextUtils.htmlEncode(slide.optString("caption")));
                    templateValues.put("duration", TextUtils.htmlEncode(slide.optString("duration")));

                    // Only the string "1" counts as published. Any other value, or a missing key,
                    // selects the unchecked option.
                    if (slide.optString("publish").equals("1")) {
                        templateValues.put("publish_checked", "checked");
                        templateValues.put("publish_unchecked", "");
                    } else {
                        templateValues.put("publish_checked", "");
                        templateValues.put("publish_unchecked", "checked");
                    }

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Handles the add-slide form. On a POST it copies the uploaded image into the slide image folder
 * under the submitted file name, then appends a new record to the "slides" array of dataJson and
 * saves it. Any other method only renders slide_add.html. The request, formParams, dataJson and
 * templateValues it uses are inherited from PageTemplate.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Method;

import com.rensaro.mosqueclock.PageTemplate;
import com.rensaro.nui.util.AppHelper;

public class AddSlidePage extends PageTemplate {
    public AddSlidePage(Context context) {
        super(context, "slide_add.html");
    }

    /**
     * Resolves a name inside the slide folder and throws unless its canonical path stays under
     * that folder, so a name like "../x.png" is rejected. The base ends with a separator, so a
     * sibling folder such as "slideX" cannot pass the prefix test.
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
        if (request.getMethod() == Method.POST) {
            // The id is the current time in milliseconds as a string. The edit and delete pages
            // match on this exact string.
            String id = System.currentTimeMillis()+"";

            String caption = request.getParms().get("caption");
            String duration = request.getParms().get("duration");
            String publish = request.getParms().get("publish");

            String imageFileName = AppHelper.getFileName(request.getParms().get("image"));

            File target;
            try {
                target = slideImageFile(imageFileName);
            } catch(IOException e) {
                e.printStackTrace();
                // A rejected name ends the request with no alert set and no slide added.
                return;
            }

            // Copy the uploaded file into the slide image folder
            File file = new File(formParams.get("image"));
            try {
                AppHelper.copyFile(file, target);
            } catch(IOException e) {
                e.printStackTrace();
                templateValues.put("error_message", "<div class=\"alert alert-danger\" role=\"alert\">Gagal menyimpan gambar</div>");
                return;
            }

            try {
                JSONArray slides = dataJson.getJSONArray("slides");

                JSONObject slide = new JSONObject();
                slide.put("id", id);
                slide.put("caption", caption);
                slide.put("duration", duration);
                slide.put("publish", publish);
                // The stored path mirrors the copy target with the leading "mosqueClock/" dropped.
                slide.put("image", "images/slide/"+imageFileName);

                slides.put(slide);

                // This is reached only when the "slides" array exists. Otherwise the JSONException
                // skips both the save and the success alert.
                save();

                templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil menambahkan slide</div>");
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

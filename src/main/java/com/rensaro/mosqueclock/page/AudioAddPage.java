/*
 * Handles uploads to the audio library. On POST it copies the uploaded temporary file into the
 * audios folder under the submitted file name. It then appends an entry with a new id, the title
 * and the relative path to dataJson's audios list, and saves.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;
import com.rensaro.nui.util.AppHelper;

import fi.iki.elonen.NanoHTTPD.Method;

public class AudioAddPage extends PageTemplate {

	public AudioAddPage(Context context) {
		super(context,"audio_add.html");
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
	 * separator stops a sibling folder from passing: base ".../audios/" is not a prefix of
	 * ".../audiosX/a.mp3".
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	@Override
	protected void init() {
		
		if(this.request.getMethod()==Method.POST) {
			
			// The new entry's id is the current time in milliseconds, as a string.
			String id = System.currentTimeMillis()+"";
			String title = this.request.getParms().get("title");
			String fileName = AppHelper.getFileName(this.request.getParms().get("audio"));
			
			// formParams holds the upload's temporary file path under "audio", while the request
			// parameter supplies the client's file name.
			File tmpFile = new File(formParams.get("audio"));

			File audioDir = AppHelper.getFile(context, "mosqueClock/audios");
			File target = AppHelper.getFile(context, "mosqueClock/audios/"+fileName);
			try {
				// A target outside the audio folder ends the request with no copy, no entry and no
				// message.
				if (!isInside(audioDir, target))
					return;
				AppHelper.copyFile(tmpFile ,target);
			} catch (IOException e) {
				e.printStackTrace();
				templateValues.put("error_message", "<div class=\"alert alert-danger\" role=\"alert\">Gagal menyimpan audio</div>");
				return;
			}
			
			// The entry is added only after the copy succeeded, so a failed copy leaves dataJson
			// untouched.
			try {
				JSONArray audios = dataJson.getJSONArray("audios");
				JSONObject audio = new JSONObject();
				audio.put("id",id);
				audio.put("title",title);
				audio.put("audio","audios/"+fileName);
				audios.put(audio);
				save();
				templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil menambahkan audio</div>");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}

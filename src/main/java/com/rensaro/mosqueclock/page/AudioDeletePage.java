/*
 * Removes audio entries from the library by id, saves, and redirects back to the audio list.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

public class AudioDeletePage extends PageTemplate {

	public AudioDeletePage(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		
		try {
			// Builds a new array holding every entry whose id differs from the id parameter, then
			// swaps it in. All entries sharing that id are dropped. A missing id parameter keeps
			// every entry.
			JSONArray audios = new JSONArray(), 
					dataAudios = dataJson.getJSONArray("audios");
			String id = this.request.getParms().get("id");
			for (int i = 0; i < dataAudios.length(); i++) {
				JSONObject audio = dataAudios.getJSONObject(i); 
				if(!audio.optString("id").equals(id))
					audios.put(audio);
			}
			dataJson.put("audios",audios);
			save();
			// The redirect is set only after a successful save; a JSONException leaves none.
			setRedirect("/audio");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

}

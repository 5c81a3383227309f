/*
 * Renders the audio library as HTML table rows and hands them to the template under audios. Each
 * row has a player, the title, and a delete link to /delete_audio carrying the audio id.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

public class AudioPage extends PageTemplate {

	public AudioPage(Context context) {
		super(context,"audio.html");
	}
	
	/**
	 * Each row uses two tab stops: tabindex for the player and tabindex+1 for the delete link.
	 */
	private String buildRow(JSONObject audio,int tabindex){
		return "<tr>" +
		"    <td><audio controls tabindex=\""+tabindex+"\"><source src=\""+audio.optString("audio")+"\" type=\"audio/mpeg\"></audio></td>" +
		"    <td>"+audio.optString("title")+"</td>" +
		"    <td nowrap align=\"center\">" +
		"        <a href=\"/delete_audio?id="+audio.optString("id")+"\" class=\"btn btn-danger btn-sm\" tabindex=\""+(tabindex+1)+"\"><i class=\"fa fa-trash\"></i></a>" +
		"    </td>" +
		"</tr>";
	}
	
	@Override
	protected void init() {
		
		try {
			JSONArray audios = dataJson.getJSONArray("audios");
			// Row i gets tab stops 11+2i and 12+2i, so the third row (i=2) gets 15 and 16.
			int tabindex = 11;
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < audios.length(); i++) {
				JSONObject audio = audios.getJSONObject(i); 
				buff.append(buildRow(audio,tabindex));
				tabindex=tabindex+2;
			}
			// An empty list gives an empty string, leaving the table body blank.
			templateValues.put("audios",buff.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	
	}

}

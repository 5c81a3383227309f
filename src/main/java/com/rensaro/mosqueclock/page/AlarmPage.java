/*
 * Serves the alarm settings form. On POST it copies the submitted audio choices and iqomah
 * intervals into dataJson's setting object and saves them. On every request it then builds one
 * HTML select per alarm slot, listing the audio library. Each select marks the option whose id
 * matches the value templateValues holds for that slot. The select markup then replaces that
 * value, so the template receives finished HTML under the same keys.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;

import fi.iki.elonen.NanoHTTPD.Method;

public class AlarmPage extends PageTemplate {

	public AlarmPage(Context context) {
		super(context,"alarm.html");
	}
	
	@Override
	protected void init() {
		
		// Only POST writes settings; any other method only renders the current values.
		if(this.request.getMethod()==Method.POST) {
			try {
				Map<String, String> data = this.request.getParms();
				// A missing form field comes back from the map as null. JSONObject.put with a null
				// value removes that key from setting instead of storing it.
				dataJson.getJSONObject("setting").put("alarm_adzan", data.get("alarm_adzan"));
				dataJson.getJSONObject("setting").put("alarm_iqomah", data.get("alarm_iqomah"));
				dataJson.getJSONObject("setting").put("tahrim_subuh", data.get("tahrim_subuh"));
				dataJson.getJSONObject("setting").put("tahrim_dzuhur", data.get("tahrim_dzuhur"));
				dataJson.getJSONObject("setting").put("tahrim_ashar", data.get("tahrim_ashar"));
				dataJson.getJSONObject("setting").put("tahrim_maghrib", data.get("tahrim_maghrib"));
				dataJson.getJSONObject("setting").put("tahrim_isya", data.get("tahrim_isya"));
				// The five jeda_iqomah fields are stored as the submitted strings. They get no
				// select below and reach the template as raw values through putAll.
				dataJson.getJSONObject("setting").put("jeda_iqomah_subuh", data.get("jeda_iqomah_subuh"));
				dataJson.getJSONObject("setting").put("jeda_iqomah_dzuhur", data.get("jeda_iqomah_dzuhur"));
				dataJson.getJSONObject("setting").put("jeda_iqomah_ashar", data.get("jeda_iqomah_ashar"));
				dataJson.getJSONObject("setting").put("jeda_iqomah_maghrib", data.get("jeda_iqomah_maghrib"));
				dataJson.getJSONObject("setting").put("jeda_iqomah_isya", data.get("jeda_iqomah_isya"));
				// The submitted values are copied into templateValues before the selects are
				// built, so the selects show the choices just saved.
				templateValues.putAll(data);
				// save runs only after every put succeeds. A JSONException partway through skips
				// both saving and the success message.
				save();
				templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengubah alarm</div>");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// All seven selects are built from the same audios list, so adding or deleting an
			// audio changes every one of them.
			JSONArray audios = dataJson.getJSONArray("audios");
			// There is one builder per alarm slot; their tabindex values run from 10 to 16 in slot
			// order.
			StringBuilder tempAdzan = new StringBuilder(),
					tempIqomah = new StringBuilder(),
					tempTahrimSubuh = new StringBuilder(),
					tempTahrimDzuhur = new StringBuilder(),
					tempTahrimAshar = new StringBuilder(),
					tempTahrimMaghrib = new StringBuilder(),
					tempTahrimIsya = new StringBuilder();

			// add empty option when no file selected
			tempAdzan.append("<select tabindex=\"10\" name=\"alarm_adzan\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			tempIqomah.append("<select tabindex=\"11\" name=\"alarm_iqomah\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			tempTahrimSubuh.append("<select tabindex=\"12\" name=\"tahrim_subuh\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			tempTahrimDzuhur.append("<select tabindex=\"13\" name=\"tahrim_dzuhur\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			tempTahrimAshar.append("<select tabindex=\"14\" name=\"tahrim_ashar\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			tempTahrimMaghrib.append("<select tabindex=\"15\" name=\"tahrim_maghrib\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			tempTahrimIsya.append("<select tabindex=\"16\" name=\"tahrim_isya\" class=\"form-control\">" +
					"<option value=\"\">Pilih Audio</option>");
			// Each audio adds one option to every select. An option is marked selected when its id
			// equals that slot's current value. For an audio with id A where alarm_adzan is A,
			// only the adzan select marks it. A null current value never matches, so the blank
			// first option stays shown.
			for (int i = 0; i < audios.length(); i++) {
			JSONObject audio = audios.getJSONObject(i); 
			String selectedAdzan = audio.optString("id").equals(templateValues.get("alarm_adzan"))?"selected":"";
			tempAdzan.append("<option value=\""+audio.optString("id")+"\""+selectedAdzan+">"+audio.optString("title")+"</option>");
			String selectedIqomah = audio.optString("id").equals(templateValues.get("alarm_iqomah"))?"selected":"";
			tempIqomah.append("<option value=\""+audio.optString("id")+"\""+selectedIqomah+">"+audio.optString("title")+"</option>");

			String selectedTahrimSubuh = audio.optString("id").equals(templateValues.get("tahrim_subuh"))?"selected":"";
			tempTahrimSubuh.append("<option value=\""+audio.optString("id")+"\""+selectedTahrimSubuh+">"+audio.optString("title")+"</option>");
			String selectedTahrimDzuhur = audio.optString("id").equals(templateValues.get("tahrim_dzuhur"))?"selected":"";
			tempTahrimDzuhur.append("<option value=\""+audio.optString("id")+"\""+selectedTahrimDzuhur+">"+audio.optString("title")+"</option>");
			String selectedTahrimAshar = audio.optString("id").equals(templateValues.get("tahrim_ashar"))?"selected":"";
			tempTahrimAshar.append("<option value=\""+audio.optString("id")+"\""+selectedTahrimAshar+">"+audio.optString("title")+"</option>");
			String selectedTahrimMaghrib = audio.optString("id").equals(templateValues.get("tahrim_maghrib"))?"selected":"";
			tempTahrimMaghrib.append("<option value=\""+audio.optString("id")+"\""+selectedTahrimMaghrib+">"+audio.optString("title")+"</option>");
			String selectedTahrimIsya = audio.optString("id").equals(templateValues.get("tahrim_isya"))?"selected":"";
			tempTahrimIsya.append("<option value=\""+audio.optString("id")+"\""+selectedTahrimIsya+">"+audio.optString("title")+"</option>");
			}
			// The closing tags come after the loop, so an empty audios list still gives complete
			// selects holding only the blank option.
			tempAdzan.append("</select>");
			tempIqomah.append("</select>");
			tempTahrimSubuh.append("</select>");
			tempTahrimDzuhur.append("</select>");
			tempTahrimAshar.append("</select>");
			tempTahrimMaghrib.append("</select>");
			tempTahrimIsya.append("</select>");
			// The raw ids are overwritten with markup here. From this point templateValues no
			// longer holds the selected ids under these keys.
			templateValues.put("alarm_adzan",tempAdzan.toString());
			templateValues.put("alarm_iqomah",tempIqomah.toString());
			templateValues.put("tahrim_subuh",tempTahrimSubuh.toString());
			templateValues.put("tahrim_dzuhur",tempTahrimDzuhur.toString());
			templateValues.put("tahrim_ashar",tempTahrimAshar.toString());
			templateValues.put("tahrim_maghrib",tempTahrimMaghrib.toString());
			templateValues.put("tahrim_isya",tempTahrimIsya.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	
	}

}

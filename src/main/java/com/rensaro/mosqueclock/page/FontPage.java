/*
 * Serves the font settings form. A POST copies eight text sizes and nine colours into the setting
 * object and saves. Every request then turns each colour value into an HTML select over a fixed
 * palette. The palette maps hex colour codes to display names, mostly localized strings from the
 * app's resources. Each select marks the entry matching the value templateValues holds for that
 * field.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import com.rensaro.mosqueclock.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import com.rensaro.mosqueclock.PageTemplate;

import fi.iki.elonen.NanoHTTPD.Method;

public class FontPage extends PageTemplate {

	/**
	 * Keys are six-digit hex codes without '#', and they are posted back as the option values.
	 * Since this is a HashMap, options appear in hash order, not in the order they are put below.
	 */
	private final HashMap<String, String> colorNames = new HashMap<String,String>();
	
	public FontPage(Context context) {
		super(context,"font.html");

		// Names are read once per page instance, in the locale of the context at construction
		// time.
		colorNames.put("FFFFFF",context.getResources().getString(R.string.white));
		colorNames.put("000000",context.getResources().getString(R.string.black));
		colorNames.put("f44336",context.getResources().getString(R.string.red));
		colorNames.put("d50000",context.getResources().getString(R.string.darkred));
		colorNames.put("E91E63",context.getResources().getString(R.string.pink));
		colorNames.put("9C27B0",context.getResources().getString(R.string.purple));
		colorNames.put("673AB7",context.getResources().getString(R.string.deeppurple));
		colorNames.put("3F51B5",context.getResources().getString(R.string.indigo));
		colorNames.put("2196F3",context.getResources().getString(R.string.blue));
		colorNames.put("03A9F4",context.getResources().getString(R.string.lightblue));
		colorNames.put("00BCD4",context.getResources().getString(R.string.cyan));
		colorNames.put("009688",context.getResources().getString(R.string.teal));
		colorNames.put("4CAF50",context.getResources().getString(R.string.green));
		colorNames.put("8BC34A",context.getResources().getString(R.string.lightgreen));
		colorNames.put("CDDC39",context.getResources().getString(R.string.lime));
		colorNames.put("FFEB3B",context.getResources().getString(R.string.yellow));
		// Amber has a fixed English label rather than a resource string.
		colorNames.put("FFC107","Amber");
		colorNames.put("FF9800",context.getResources().getString(R.string.orange));
		colorNames.put("FF5722",context.getResources().getString(R.string.deeporange));
		colorNames.put("795548",context.getResources().getString(R.string.brown));
		colorNames.put("9E9E9E",context.getResources().getString(R.string.grey));
		colorNames.put("607D8B",context.getResources().getString(R.string.lightgrey));

	}
	
	/**
	 * Replaces templateValues[pref] with a required select. The match against the current value is
	 * exact and case-sensitive, so "ffffff" would not mark the "FFFFFF" entry. A value outside the
	 * palette marks nothing, and the browser then shows the first option.
	 */
	private void buildColorSelect(String pref,int tabindex) {
		StringBuilder builder = new StringBuilder();
		builder.append("<select tabindex=\""+tabindex+"\" name=\""+pref+"\" class=\"form-control\" required>");
		for (Map.Entry<String, String> entry : colorNames.entrySet()) {
			String selected = entry.getKey().equals(templateValues.get(pref))?"selected":"";
			builder.append("<option value=\""+entry.getKey()+"\""+selected+">"+entry.getValue()+"</option>");
		}
		builder.append("</select>");
		templateValues.put(pref,builder.toString());
	}
	
	@Override
	protected void init() {
		
		if(this.request.getMethod()==Method.POST) {
			try {
				Map<String, String> data = this.request.getParms();
				// A missing field removes its key from setting, since JSONObject.put with null
				// drops the mapping.
				dataJson.getJSONObject("setting").put("mosque_name_size", data.get("mosque_name_size"));
				dataJson.getJSONObject("setting").put("mosque_address_size", data.get("mosque_address_size"));
				dataJson.getJSONObject("setting").put("time_size", data.get("time_size"));
				dataJson.getJSONObject("setting").put("date_size", data.get("date_size"));
				dataJson.getJSONObject("setting").put("slide_text_size", data.get("slide_text_size"));
				dataJson.getJSONObject("setting").put("clock_size", data.get("clock_size"));
				dataJson.getJSONObject("setting").put("clock_text_size", data.get("clock_text_size"));
				// Sizes are stored as the submitted strings and reach the template raw through
				// putAll; only the colours get selects.
				dataJson.getJSONObject("setting").put("ticker_size", data.get("ticker_size"));

				dataJson.getJSONObject("setting").put("mosque_name_color", data.get("mosque_name_color"));
				dataJson.getJSONObject("setting").put("mosque_address_color", data.get("mosque_address_color"));
				dataJson.getJSONObject("setting").put("time_color", data.get("time_color"));
				dataJson.getJSONObject("setting").put("date_color", data.get("date_color"));
				dataJson.getJSONObject("setting").put("slide_text_color", data.get("slide_text_color"));
				dataJson.getJSONObject("setting").put("clock_color", data.get("clock_color"));
				dataJson.getJSONObject("setting").put("clock_text_color", data.get("clock_text_color"));
				dataJson.getJSONObject("setting").put("active_clock_color", data.get("active_clock_color"));
				dataJson.getJSONObject("setting").put("ticker_color", data.get("ticker_color"));
				// The submitted values are put first so that the selects built below mark the
				// colours just saved.
				templateValues.putAll(data);
				save();
				templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengubah font</div>");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Each call reads one key and then overwrites it with markup. This must run after putAll,
		// and calling it twice for the same key would find markup instead of a code and mark
		// nothing.
		buildColorSelect("mosque_name_color",11);
		buildColorSelect("mosque_address_color",13);
		buildColorSelect("time_color",15);
		buildColorSelect("date_color",17);
		buildColorSelect("slide_text_color",19);
		buildColorSelect("clock_color",21);
		buildColorSelect("clock_text_color",23);
		buildColorSelect("active_clock_color",24);
		buildColorSelect("ticker_color",26);
		
	}

}

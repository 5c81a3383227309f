/*
 * Fills the hotspot.html template. A POST calls Hotspot.toggleHotspot and adds the success_message
 * or error_message alert depending on its result. Every request then shows the current state, read
 * after any toggle so it reflects the change.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import com.rensaro.mosqueclock.PageTemplate;
import com.rensaro.mosqueclock.network.Hotspot;

import fi.iki.elonen.NanoHTTPD.Method;

public class HotspotPage extends PageTemplate {

	public HotspotPage(Context context) {
		super(context,"hotspot.html");
	}

	@Override
	protected void init() {

		if(this.request.getMethod()==Method.POST) {
			if(Hotspot.toggleHotspot(context)) {
				templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengubah hotspot</div>");
			} else {
				templateValues.put("error_message", "<div class=\"alert alert-danger\" role=\"alert\">Gagal mengubah hotspot</div>");
			}
		}

		templateValues.put("hotspot_status", Hotspot.isHotspotEnabled(context) ? "Aktif" : "Tidak aktif");
	}

}

/*
 * Serves the dashboard form for the ticker text and the device date and time. A POST saves the
 * ticker into setting. It sets the system clock through a su shell only if the submitted date or
 * time differs from what the session last showed. Any other request shows the current date and
 * time and records them in the session. Both paths end by splitting time into hour and minute
 * fields for the form.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;

import com.rensaro.mosqueclock.PageTemplate;

import fi.iki.elonen.NanoHTTPD.Method;

public class DashboardPage extends PageTemplate {

	public DashboardPage(Context context) {
		super(context,"dashboard.html");
	}
	
	/**
	 * Every non-digit is stripped: date "YYYY-MM-DD" becomes YYYYMMDD, and time "HH:mm" becomes
	 * HHmm followed by 00 seconds. The result goes to a root shell as "date -s YYYYMMDD.HHmmSS".
	 * If su can't be started, exec throws IOException.
	 */
	private void setSystemDate(Map<String,String> data) throws IOException, InterruptedException {
		String datePart=data.get("date").replaceAll("\\D", "");
		String timePart=data.get("time").replaceAll("\\D", "")+"00";//auto value for second
		Process proc = Runtime.getRuntime().exec("su");
		try {
			DataOutputStream os = new DataOutputStream(proc.getOutputStream());
			os.writeBytes("date -s "+datePart+"."+timePart+"\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			// Waits for the shell to exit after the exit command, so the clock is set before init
			// continues; destroy in finally ends the process either way.
			proc.waitFor();
		} finally {
			proc.destroy();
		}
	}
	
	@Override
	protected void init() {
		
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1. The fields are zero-padded into
		// YYYY-MM-DD and HH:mm.
		String currentDate = c.get(Calendar.YEAR)+"-" +String.format("%02d", c.get(Calendar.MONTH) + 1)+"-" +String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
		String currentTime = String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" +String.format("%02d", c.get(Calendar.MINUTE));
		if(this.request.getMethod()==Method.POST) {
			try {
				
				Map<String, String> data = this.request.getParms(); 
				// time is rebuilt from the separate hour and minute fields, padding each; hour 7
				// and minute 5 give "07:05".
				data.put("time", String.format("%02d", Integer.parseInt(data.get("time_hour"))) + ":" +String.format("%02d", Integer.parseInt(data.get("time_minute"))));

				dataJson.getJSONObject("setting").put("ticker", data.get("ticker"));
				templateValues.putAll(data);
				save();
				templateValues.put("dateStr", data.get("date"));
				templateValues.put("timeStr", data.get("time"));
				templateValues.put("success_message", "<div class=\"alert alert-success\" role=\"alert\">Berhasil mengubah pengumuman</div>");
				// The session keeps the date and time last shown in the form. Because of this,
				// saving only the ticker doesn't reset the clock to the stale time the page was
				// loaded with.
				if(!data.get("date").equals(session.getValue("date"))||!data.get("time").equals(session.getValue("time"))){
					setSystemDate(data);
				}
				session.setValue("date", data.get("date"));
				session.setValue("time", data.get("time"));
				templateValues.put("date", data.get("date"));
				templateValues.put("time", data.get("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Only an IOException from setSystemDate reports a date error, and by then the
				// ticker has already been saved.
				templateValues.put("error_message", "<div class=\"alert alert-danger\" role=\"alert\">Gagal mengubah tanggal dan jam</div>");
			}
		} else {
			templateValues.put("date", currentDate);
			templateValues.put("time", currentTime);
			session.setValue("date", currentDate);
			session.setValue("time", currentTime);
		}
		// Expects time in templateValues as "HH:mm"; splitting "07:05" gives 07 and 05 for the two
		// form fields.
		String[] timeParts = templateValues.get("time").split(":");
		templateValues.put("time_hour", timeParts[0]);
		templateValues.put("time_minute", timeParts[1]);
		
	}

}

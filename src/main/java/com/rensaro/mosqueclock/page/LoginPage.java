/*
 * Checks a submitted username and password against the users list in dataJson. On a match it
 * stores that user's JSON in the session and redirects to the dashboard; otherwise it sets an
 * error message.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rensaro.mosqueclock.PageTemplate;
import com.rensaro.nui.util.AppHelper;

import fi.iki.elonen.NanoHTTPD.Method;

public class LoginPage extends PageTemplate {

	public LoginPage(Context context) {
		super(context,"login.html");
		// The index template value is set in the constructor, so it is already in place before
		// init runs.
		templateValues.put("index","index_login.html");
	}
	
	@Override
	protected void init() {
		
		if(this.request.getMethod()==Method.POST) {

			String username = this.request.getParms().get("username");
			String password = this.request.getParms().get("password");
			
			AppHelper.log("Login username:"+username);
			try {
				JSONArray users = dataJson.getJSONArray("users");
				// Every user is checked, with no break after a match. The session value holds the
				// matched user as a JSON string.
				for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i); 
				AppHelper.log("Login:"+user.optString("username"));
					// getString throws JSONException for a user lacking username or password,
					// which ends the loop.
					if(user.getString("username").equals(username) 
						&& user.getString("password").equals(password)) {
						session.setValue("user",user.toString());
						setRedirect("/dashboard");
					} else {
						templateValues.put("error_message", "<div class=\"alert alert-danger\" role=\"alert\">Login gagal, username/password salah!!</div>");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}

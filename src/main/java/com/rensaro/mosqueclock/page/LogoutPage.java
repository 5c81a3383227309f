/*
 * Ends the caller's session by removing it from SessionManager and deleting its cookie, then
 * redirects to /login.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;

import com.rensaro.mosqueclock.PageTemplate;
import com.rensaro.mosqueclock.network.SessionManager;

public class LogoutPage extends PageTemplate {

	public LogoutPage(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		SessionManager.destroySession(request.getCookies());
		setRedirect("/login");
	}

}

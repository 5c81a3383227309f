/*
 * Starts the app's own launch activity with FLAG_ACTIVITY_CLEAR_TOP, so a running instance comes
 * to the front and the activities above it are closed.
 */
package com.rensaro.mosqueclock.page;

import android.content.Context;
import android.content.Intent;

import com.rensaro.mosqueclock.PageTemplate;

public class ReopenPage extends PageTemplate {

	public ReopenPage(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		Intent i = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

}

/*
 * Runs an HTTP server on port 8080 for the settings web interface, shows its address in a Toast,
 * loads stored sessions and maps fixed paths to page objects. For each request, serve finds the
 * session from the cookies. A routed path renders its page, or the login page when the session
 * holds no user. Any other path streams a file, from the app's assets or from storage, with a MIME
 * type picked from the extension in the URI. Storage reads go through openInside, which refuses
 * paths that resolve outside a base directory, and open failures become a 404.
 */
package com.rensaro.mosqueclock;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.rensaro.mosqueclock.network.SessionData;
import com.rensaro.mosqueclock.network.SessionManager;
import com.rensaro.mosqueclock.page.AddSlidePage;
import com.rensaro.mosqueclock.page.AddUserPage;
import com.rensaro.mosqueclock.page.AlarmPage;
import com.rensaro.mosqueclock.page.AudioAddPage;
import com.rensaro.mosqueclock.page.AudioDeletePage;
import com.rensaro.mosqueclock.page.AudioPage;
import com.rensaro.mosqueclock.page.DashboardPage;
import com.rensaro.mosqueclock.page.DeleteSlidePage;
import com.rensaro.mosqueclock.page.DeleteUserPage;
import com.rensaro.mosqueclock.page.EditSlidePage;
import com.rensaro.mosqueclock.page.EditUserPage;
import com.rensaro.mosqueclock.page.FontPage;
import com.rensaro.mosqueclock.page.HotspotPage;
import com.rensaro.mosqueclock.page.LoginPage;
import com.rensaro.mosqueclock.page.LogoutPage;
import com.rensaro.mosqueclock.page.ReopenPage;
import com.rensaro.mosqueclock.page.RestartPage;
import com.rensaro.mosqueclock.page.SettingPage;
import com.rensaro.mosqueclock.page.SlidePage;
import com.rensaro.mosqueclock.page.UserPage;
import com.rensaro.nui.util.AppHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Random;

class MosqueWebServer extends NanoHTTPD {
    /**
     * Status used for every file reply that opens; only the not-found path uses another one.
     */
    private Response.Status status = Response.Status.OK;
    private String serverName = "myhttpd";
    /**
     * Filled by registerRoutes. Keys are compared with the whole URI exactly, so '/slide/' does
     * not match '/slide'.
     */
    private HashMap<String, PageTemplate> routes;

    public Context context;

    public MosqueWebServer(Context context) {
	    super(8080);

	    try {
	        start();
	        System.out.println("Listening on port 8080. Hit Enter to stop.\n");

	        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        // WifiManager keeps the first octet in the lowest byte, so the shifts read from low to
	        // high, e.g. ip 0x0101A8C0 gives 192.168.1.1.
	        int ip = wifiManager.getConnectionInfo().getIpAddress();
	        String ipAddress = String.format("%d.%d.%d.%d",
	                (ip & 0xff),
	                (ip >> 8 & 0xff),
	                (ip >> 16 & 0xff),
	                (ip >> 24 & 0xff));

	        Toast.makeText(context,"Web Pengaturan bisa diakses melalui browser di http://" + ipAddress + ":8080", Toast.LENGTH_LONG).show();
	    } catch (java.io.IOException ioe) {
	        Toast.makeText(context,"Couldn't start server:\n" + ioe, Toast.LENGTH_LONG).show();
	        System.err.println("Couldn't start server:\n" + ioe);
	    }
	    try {
	        System.in.read();
	    } catch (Throwable t) {
	        Toast.makeText(context,"read error : "+t.getMessage(), Toast.LENGTH_LONG).show();
	    	System.out.println("read error");
		}

	    // Assigned before registerRoutes because every page constructor receives this field; the
	    // lines above use the constructor parameter instead.
	    this.context = context;

	    try {
            // A failure to load sessions is only printed, and the constructor goes on to register
            // routes.
            SessionManager.loadSessions();
        } catch (Exception e) {
            e.printStackTrace();
        }

	    registerRoutes();
	}

	/**
	 * Each path gets one page instance, reused for every request to that path. '/' and
	 * '/dashboard' get two separate DashboardPage objects, so they keep separate rendering state.
	 */
	private void registerRoutes() {
		routes = new HashMap<>();

		// dashboard
		routes.put("/", new DashboardPage(context));
        routes.put("/dashboard", new DashboardPage(context));

        // login page
		routes.put("/login", new LoginPage(context));

        // slide config
		routes.put("/slide", new SlidePage(context));
		routes.put("/add_slide", new AddSlidePage(context));
		routes.put("/edit_slide", new EditSlidePage(context));
		routes.put("/delete_slide", new DeleteSlidePage(context));

		// font config
		routes.put("/font", new FontPage(context));

		// users config
		routes.put("/user", new UserPage(context));
		routes.put("/add_user", new AddUserPage(context));
		routes.put("/edit_user", new EditUserPage(context));
		routes.put("/delete_user", new DeleteUserPage(context));

		// setting
		routes.put("/setting", new SettingPage(context));

		// audio config
		routes.put("/audio", new AudioPage(context));
		routes.put("/add_audio", new AudioAddPage(context));
		routes.put("/delete_audio", new AudioDeletePage(context));

		// alarm config
		routes.put("/alarm", new AlarmPage(context));

        // hotspot config
		routes.put("/hotspot", new HotspotPage(context));

        // restart config
		routes.put("/restart", new RestartPage(context));
		routes.put("/restart_time", new ReopenPage(context));

        // logout
		routes.put("/logout", new LogoutPage(context));
	}

	/**
	 * Routed paths are served as rendered HTML. Other paths are matched by extension in the order
	 * below, and the first matching branch wins.
	 */
	@Override
	public Response serve(IHTTPSession request) {
		String uri = request.getUri();

		SessionData session = SessionManager.getSession(request.getCookies());
		// The user is stored as a String; PageTemplate later parses it as JSON to read the user's
		// level.
		String currentUser = (String) session.getValue("user");

		Response response = null;

		if (routes.containsKey(uri)){// url berdasarkan route
			PageTemplate page = routes.get(uri);
			// Without a logged-in user, every routed path, '/logout' included, renders the login
			// page with the same request and session.
			if (currentUser == null) {
                page = routes.get("/login");
            }
			// The whole page is built in memory and sent at fixed length as text/html with status
			// OK.
			response = newFixedLengthResponse(page.render(request, session));
		} else{// url selain menggunakan route
		    try {
		        // Extensions are found with contains, not at the end of the URI, so
		        // '/js/lib.css.js' is served as JavaScript. Cutting the leading slash gives the
		        // asset path, e.g. '/js/app.js' opens asset 'js/app.js'. The .js, .css and font
		        // checks are case-sensitive, while the image and audio checks lower-case the URI.
		        if (uri != null && uri.contains(".js")) {//uri contain .js
		            InputStream file = context.getAssets().open(uri.substring(1));
		            response = newChunkedResponse(status, "application/javascript", file);
		        } else if(uri != null && uri.contains(".css")) {//uri contain .css
		            InputStream file = context.getAssets().open(uri.substring(1));
		            response = newChunkedResponse(status, "text/css", file);
		        } else if(uri != null && (uri.contains(".woff2") ||
                        uri.contains(".woff")
                        || uri.contains(".ttf")
                        || uri.contains(".eot"))) {// contain .woff, woff2, ttf, eot
		            InputStream file = context.getAssets().open(uri.substring(1));
		            response = newChunkedResponse(status, "application/octet-stream", file);
		        } else if(uri != null && uri.toLowerCase().contains(".png")) {// contain .png
		            InputStream file;
		            // Only slide images come from the storage folder 'mosqueClock':
		            // '/images/slide/a.png' maps to 'mosqueClock/images/slide/a.png' and must
		            // resolve inside that folder. Other images are read from assets.
		            if(uri.contains("images/slide/")){
                        File fileTmp = new File(AppHelper.getStoragePath(context, "mosqueClock/" + uri.substring(1)));
		                file = openInside(new File(AppHelper.getStoragePath(context, "mosqueClock")), fileTmp);
                    } else {
                        file = context.getAssets().open(uri.substring(1));
                    }
		            response = newChunkedResponse(status, "image/png", file);
		        } else if(uri != null && ( uri.toLowerCase().contains(".jpg") || uri.toLowerCase().contains(".jpeg") ) ) {// contain .jpg, .jpeg
                    InputStream file;
                    if(uri.contains("images/slide/")){
                        File fileTmp = new File(AppHelper.getStoragePath(context, "mosqueClock/" + uri.substring(1)));
                        file = openInside(new File(AppHelper.getStoragePath(context, "mosqueClock")), fileTmp);
                    } else {
                        file = context.getAssets().open(uri.substring(1));
                    }
                    response = newChunkedResponse(status, "image/jpeg", file);
		        } else if(uri != null && uri.toLowerCase().contains(".mp3")) {// contain .mp3
                    InputStream file;
                    // Audio is always read from the storage folder, never from assets, under the
                    // same containment check.
                    File fileTmp = new File(AppHelper.getStoragePath(context, "mosqueClock/" + uri.substring(1)));
                    file = openInside(new File(AppHelper.getStoragePath(context, "mosqueClock")), fileTmp);
                    response = newChunkedResponse(status, "audio/mpeg", file);
		        } else if(uri != null && uri.contains("/mnt/sdcard")) {
		            InputStream file;
		            if (currentUser == null) {// shared storage only for a logged-in user
		                // Throwing here sends the request to the 404 reply in the catch below.
		                throw new FileNotFoundException(uri);
		            }

		            File fileTmp = new File(uri);
		            file = openInside(new File("/mnt/sdcard"), fileTmp);

		            // The type is guessed from the file name; getContentTypeFor returns null for
		            // an unknown extension.
		            String mime = URLConnection.getFileNameMap().getContentTypeFor(uri);

		            response = newChunkedResponse(status, mime, file);
		            response.addHeader("ETag", Integer.toHexString((new Random()).nextInt()));
		            response.addHeader("Connection", "Keep-alive");
                }
	        } catch (java.io.IOException ioe) {
	        	Log.d(serverName, "Error opening file" + uri.substring(1));
	            ioe.printStackTrace();
	            // Any IOException from an open, including a path refused by openInside, gives a
	            // 404 with an empty body.
	            response = newChunkedResponse(Response.Status.NOT_FOUND, "text/plain", null);
	        }
		}

		return response;
	}

	/**
	 * Opens file only if its canonical path lies under base's canonical path. Canonical form
	 * resolves '..' and links, so '/mnt/sdcard/../etc/hosts' becomes '/etc/hosts' and is refused
	 * with FileNotFoundException.
	 */
	private static FileInputStream openInside(File base, File file) throws java.io.IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is added so that a sibling is not accepted: for base '/mnt/sdcard',
		// '/mnt/sdcard2/x' starts with '/mnt/sdcard' but not with '/mnt/sdcard/'.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base directory itself fails this check, since its own path lacks the trailing
		// separator.
		if (!filePath.startsWith(prefix)) {
			throw new FileNotFoundException(file.getPath());
		}
		return new FileInputStream(file);
	}
}

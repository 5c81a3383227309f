/*
 * Android service whose lifetime owns one MosqueWebServer: the server is created with the service
 * and stopped when the service is destroyed. onBind returns null, so the service can only be
 * started.
 */
package com.rensaro.mosqueclock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Runs the admin web site (MosqueWebServer, port 8080) while the app lives. */
public class MyService extends Service {
    private MosqueWebServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        server = new MosqueWebServer(this);
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Reports and toggles the Wi-Fi hotspot by calling hidden WifiManager methods through reflection.
 * toggleHotspot reads the current state through isHotspotEnabled and asks for the opposite state.
 */
package com.rensaro.mosqueclock.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class Hotspot {

	/**
	 * Any failure reads as false, including the isWifiApEnabled method being absent.
	 */
	public static boolean isHotspotEnabled(Context context) {
			WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			try {
				Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
				method.setAccessible(true);
				return (Boolean) method.invoke(wifimanager);
			} catch (Throwable ignored) {
				return false;
			}
		}

		// Toggles the hotspot: turns it on when off and off when on
		public static boolean toggleHotspot(Context context) {
			WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Wi-Fi is switched on first when it is off, before the hotspot call is made.
			if(!wifimanager.isWifiEnabled())
			    wifimanager.setWifiEnabled(true);
			boolean success = true;
	        try {
	            Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
	            // A null configuration is passed, and the target state is the opposite of the
	            // current one. success only records that the reflective call did not throw; its
	            // return value is ignored.
	            method.invoke(wifimanager, null, !isHotspotEnabled(context));
	        } catch (Exception e) {
	            success = false;
	            e.printStackTrace();
	        }
			return success;
		}
}

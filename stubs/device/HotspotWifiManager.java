// Stand-in for the Wi-Fi service of a device with a hotspot (Android 7 and older): the platform's
// WifiManager, plus the isWifiApEnabled/setWifiApEnabled calls that Hotspot finds by reflection,
// the hotspot's on/off state kept in memory. The start installs it as the device's Wi-Fi service.
package device;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;

public class HotspotWifiManager extends WifiManager {
    private boolean apEnabled;

    /** Built over the service of the platform's own manager. */
    public HotspotWifiManager(Context context, WifiManager platform) throws ReflectiveOperationException {
        super(context, service(platform), context.getMainLooper());
    }

    private static IWifiManager service(WifiManager platform) throws ReflectiveOperationException {
        Field field = WifiManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        return (IWifiManager) field.get(platform);
    }

    public boolean isWifiApEnabled() {
        return apEnabled;
    }

    /**
     * The configuration is ignored and true is always returned; on a device this call starts the
     * access point and can fail.
     */
    public boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        apEnabled = enabled;
        return true;
    }
}

/*
 * Holds a partial CPU wake lock and, if the device was on Wi-Fi when the object was built, a full
 * Wi-Fi lock, so work can continue with the screen off. The network type is checked only in the
 * constructor, so moving to Wi-Fi later does not make acquireLocks take the Wi-Fi lock. Both locks
 * are non-reference-counted, and releaseLocks skips any lock that is not held.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

public class WakeLocks
{
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock  wifiLock = null;
    private boolean onWifi = false;

    public WakeLocks(Context context)
    {
        // networkType() reports Wi-Fi as 2
        if(networkType(context)  == 2)
        {
            onWifi = true;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL , "rpwidget");
        // With reference counting off, a single release undoes any number of acquire calls.
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "streamapp:rpwidget");
        wakeLock.setReferenceCounted(false);
    }

    /* Get the network info: 0 none, 1 cellular, 2 Wi-Fi, 3 VPN */
    public int networkType(Context context) {
        // From API 23 this reads the capabilities of the active network; older releases use the
        // active NetworkInfo type instead. Both paths return 0 when no network or service is
        // available.
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (conManager == null) {
                return(0);
            }
            Network active = conManager.getActiveNetwork();
            NetworkCapabilities nc = conManager.getNetworkCapabilities(active);
            if(nc==null) {
                return(0);
            }
            // Wi-Fi is tested first, so a network that carries both Wi-Fi and VPN transports
            // reports 2.
            if(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                return(2);
            }
            if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                return(1);
            }
            if(nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                return(3);
            }
            return(0);
        } else {
            if (conManager == null) {
                return(0);
            }
            NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
            if(activeNetwork==null) {
                return(0);
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return(2);
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return(1);
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                return(3);
            }
            return(0);
        }
    }
    public void acquireLocks()
    {
        // Acquired with no timeout, so the lock stays held until releaseLocks is called.
        wakeLock.acquire();
        if (onWifi)
            wifiLock.acquire();
    }

    public void releaseLocks()
    {
        if (wifiLock.isHeld())
            wifiLock.release();
        if (wakeLock.isHeld())
            wakeLock.release();
    }
}

/*
 * Takes a one-time snapshot of connectivity from ConnectivityManager at construction, noting
 * whether any WIFI or MOBILE network is connected. isOnline reports that snapshot and never
 * queries again.
 */
package app.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {
    private Context context;

    private boolean wifiConnected = false;
    private boolean mobileConnected = false;

    public NetworkState(Context ctx) {
        context = ctx;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // Type names are compared case-insensitively; other network types do not affect the
            // result.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifiConnected = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    mobileConnected = true;
        }

    }

    /**
     * Check Wifi & Mobile Network Connection Status
     */
    public boolean isOnline() {
        // True when either a WIFI or a MOBILE network was connected at the moment this object was
        // built.
        return (wifiConnected || mobileConnected);

    }

}

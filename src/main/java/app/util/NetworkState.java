/*
 * Reports whether the device is offline, on a mobile network or on another connection, both to
 * Java callers and, through the @JavascriptInterface methods, to JavaScript in a WebView. One
 * instance is shared. Each query asks ConnectivityManager afresh, so answers follow the current
 * network.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;

public class NetworkState {

    private enum ConnectionType {
        OFFLINE, WIFI, CELLULAR;
    }

    private static NetworkState instance;

    /**
     * Holds the context from the first getInstance call; contexts passed on later calls are
     * ignored.
     */
    private Context context;

    private NetworkState() {

        // Private constructor.
    }

    private NetworkState(Context context) {
        this.context = context;
    }

    private ConnectionType getConnectionType() {

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if ((networkInfo != null) && (networkInfo.isConnected())) {

            // Only TYPE_MOBILE counts as cellular; any other connected type, not just Wi-Fi, is
            // reported as WIFI.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return ConnectionType.CELLULAR;
            } else {
                return ConnectionType.WIFI;
            }

        } else {
            return ConnectionType.OFFLINE;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NetworkState getInstance(Context context) {

        if (instance == null) {

            instance = new NetworkState(context);
            return instance;

        } else {

            return instance;
        }
    }

    @JavascriptInterface
    public boolean isCellular() {
        return getConnectionType() == ConnectionType.CELLULAR;
    }

    @JavascriptInterface
    public boolean isConnected() {
        return getConnectionType() != ConnectionType.OFFLINE;
    }

    @JavascriptInterface
    public boolean isWifi() {
        return getConnectionType() == ConnectionType.WIFI;
    }
}

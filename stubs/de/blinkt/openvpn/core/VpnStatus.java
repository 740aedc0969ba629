package de.blinkt.openvpn.core;

import android.util.Log;

/**
 * Replacement for the OpenVPN engine's status keeper: it keeps the last level and logs states and
 * errors.
 */
public class VpnStatus {

    private static final String TAG = "VpnStatus";
    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastLevel = level;
        Log.i(TAG, state + " " + msg + " (" + level + ", resource " + resId + ")");
    }

    public static void logError(int resId) {
        Log.e(TAG, "error, resource " + resId);
    }

    public static boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static ConnectionStatus getLastLevel() {
        return lastLevel;
    }
}

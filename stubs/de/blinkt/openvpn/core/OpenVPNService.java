package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import com.valtavo.vpnlib.TotalTraffic;
import com.valtavo.vpnlib.VpnManager;

import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN tunnel engine's service. No tunnel is made: a start with a known
 * profile is reported as connected, a stop through the bound Stub as not connected, and the byte
 * counts that the engine would measure are handed in through updateByteCount.
 */
public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            setLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID);
        VpnProfile profile = ProfileManager.getInstance(this).get(uuid);
        if (profile == null) {
            setLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            ProfileManager.getInstance(this).setConnectedVpnProfile(profile);
            setLevel(ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    /** The session's bytes in and out; this stand-in knows of one session only. */
    public void updateByteCount(long in, long out) {
        TotalTraffic.calcTraffic(this, in, out, in, out);
    }

    private void setLevel(ConnectionStatus level) {
        VpnStatus.updateStateString(level.name(), "", 0, level);
        sendBroadcast(new Intent(VpnManager.BROADCAST_ACTION).putExtra("status", level.name()));
    }

    /** A count in B, kB, MB, GB and up with one decimal, per second when speed. */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        String perSecond = speed ? "/s" : "";
        if (bytes < 1024)
            return bytes + " B" + perSecond;
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < 6) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %cB%s", value, "kMGTPE".charAt(unit - 1), perSecond);
    }
}

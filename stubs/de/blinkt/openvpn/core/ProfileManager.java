package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.VpnProfile;

/**
 * Replacement for the OpenVPN engine's profile store: one per app, in memory. It keeps the imported
 * profiles by UUID and records the one that the service connected.
 */
public class ProfileManager {

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();
    private volatile VpnProfile connectedProfile;

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null)
            instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    public void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public VpnProfile getConnectedVpnProfile() {
        return connectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        getInstance(context).connectedProfile = null;
    }
}

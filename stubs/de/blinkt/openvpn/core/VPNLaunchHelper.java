package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/**
 * Replacement for the OpenVPN engine's launcher: starts OpenVPNService with the profile's UUID.
 */
public class VPNLaunchHelper {

    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}

package de.blinkt.openvpn;

import java.util.UUID;

/**
 * Replacement for the OpenVPN engine's profile: one imported profile with a random UUID, a name and
 * the remote host, port and protocol that its config gives.
 */
public class VpnProfile {

    private final UUID uuid = UUID.randomUUID();
    public final String name;
    public final String host;
    public final int port;
    public final String proto;

    public VpnProfile(String name, String host, int port, String proto) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.proto = proto;
    }

    public String getUUIDString() {
        return uuid.toString();
    }
}

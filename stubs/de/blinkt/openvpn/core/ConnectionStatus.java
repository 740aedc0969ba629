package de.blinkt.openvpn.core;

/**
 * Replacement for the OpenVPN engine's connection levels: only those that are used here.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}

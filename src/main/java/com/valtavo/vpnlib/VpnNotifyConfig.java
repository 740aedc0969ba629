package com.valtavo.vpnlib;

/**
 * The notification settings an app hands to VpnManager.getInstance, which keeps the first one.
 */
public class VpnNotifyConfig {
}

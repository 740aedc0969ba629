package com.valtavo.vpnlib;

/**
 * Posted on EventBus when the VPN connects or disconnects; a disconnect may carry the session's
 * formatted download and upload traffic.
 */
public class ConnectEvent {

    public final boolean connected;
    public final String download;
    public final String upload;

    public ConnectEvent(boolean connected, String download, String upload)
    {
        this.connected = connected;
        this.download = download;
        this.upload = upload;
    }

}

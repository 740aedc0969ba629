/*
 * Formats the session's download and upload byte counts as readable strings, saves them with
 * Saver, and broadcasts them under TRAFFIC_ACTION so that VpnManager's traffic receiver can pass
 * them to its listener.
 */
package com.valtavo.vpnlib;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;

public class TotalTraffic {

    public static final String TRAFFIC_ACTION = "traffic_action";
    public static final String DOWNLOAD_SESSION = "download_session";
    public static final String UPLOAD_SESSION = "upload_session";

    public static void calcTraffic(Context context, long downloadSession, long uploadSession, long downloadSessionAll, long uploadSessionAll)
    {

            Intent intent = new Intent();
            intent.setAction(TRAFFIC_ACTION);
            String download=OpenVPNService.humanReadableByteCount(downloadSession, false, context.getResources());
            String upload=OpenVPNService.humanReadableByteCount(uploadSession, false, context.getResources());
            intent.putExtra(DOWNLOAD_SESSION, download);
            intent.putExtra(UPLOAD_SESSION, upload);

            // These are saved before the broadcast so that VpnManager can fall back to the last
            // values when a disconnect status broadcast carries no traffic extras.
            Saver.write(context,"traffic_in",download);
            Saver.write(context,"traffic_out",upload);

            context.sendBroadcast(intent);

    }

}

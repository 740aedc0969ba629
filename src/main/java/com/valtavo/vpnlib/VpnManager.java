/*
 * Runs one OpenVPN connection on behalf of an activity and reports it through EventBus
 * ConnectEvent posts. startVpn decodes a Base64 config into a profile, then either asks for VPN
 * permission or launches the connection and starts a 120-second timeout thread. onResume binds the
 * service and registers the traffic and status receivers, and onPause must undo both, so the two
 * calls have to be paired. The status receiver, the timeout thread and stopVpn share waitConnect,
 * connectToken and waitThread to decide whether a disconnect gets reported and which attempt a
 * timeout applies to.
 */
package com.valtavo.vpnlib;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class VpnManager {
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    public static final int START_VPN_PROFILE = 70;
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static  VpnManager ourInstance;

    private VpnProfile vpnProfile;
    private BroadcastReceiver trafficReceiver, statusReceiver;
    private  boolean isBindedService;
    /**
     * Kept from the first getInstance call that passes a config while none is stored; later
     * configs are ignored.
     */
    public static VpnNotifyConfig config;
    /**
     * True from launch until a connected status arrives or the app stops the VPN; while it is
     * true, not-connected statuses are not reported.
     */
    private boolean waitConnect=false;
    /**
     * Start time in milliseconds of the newest attempt; each timeout thread compares it with its
     * own captured copy.
     */
    private long connectToken;
    private  Thread waitThread;
    private OnTrafficUpdate trafficListener;
    /**
     * Set only while the service is bound, so a stopVpn call before binding just marks the profile
     * disconnected.
     */
    private static IOpenVPNServiceInternal.Stub mVPNService;


    private VpnManager() {
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast requires the binder to be the in-process Stub object; any other binder type
            // would throw ClassCastException here.
            mVPNService = (IOpenVPNServiceInternal.Stub) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mVPNService = null;
        }
    };

    public static VpnManager getInstance(VpnNotifyConfig notifyConfig) {
        if(ourInstance==null)
        {
            ourInstance = new VpnManager();
        }

        if(config==null)
            config=notifyConfig;

        return ourInstance;
    }

    public void stopVpn(Context context)
    {
        ProfileManager.setConntectedVpnProfileDisconnected(context);
        // A stop by the app, not by the timeout thread, ends the wait so that its disconnect is
        // reported, and cancels the pending timeout.
        if (waitThread != null && waitThread != Thread.currentThread()) {
            waitConnect=false;
            waitThread.interrupt();
        }
        // Without a bound service, no stop request reaches OpenVPN.
        if (mVPNService != null) {
            try {
                mVPNService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void startVpn(AppCompatActivity context, String configOpenVpn)
    {

        // A config that fails to decode or parse ends the call without posting any event.
        if(!loadVpnProfile(context,configOpenVpn))
            return;


        // prepare returns null once the user has granted VPN permission; in the other branch
        // nothing is launched, and the result comes back to the activity under request code 70.
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Ask the user for VPN permission
            try {
                context.startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            VPNLaunchHelper.startOpenVpn(vpnProfile, context);

            waitConnect=true;
            connectToken=System.currentTimeMillis();
            // Example: an attempt at 1000 ms captures 1000; a new attempt at 5000 ms sets
            // connectToken to 5000, so the older thread, even if it wakes, sees 1000 != 5000 and
            // leaves the newer attempt alone.
            final long attemptToken=connectToken;
            // Interrupting the previous timeout makes its sleep throw InterruptedException, so
            // that thread exits without stopping anything.
            if(waitThread!=null)
                waitThread.interrupt();
            // Give up and stop the VPN if this attempt is still not connected after 120 seconds
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(120);
                        if(attemptToken==connectToken && !isConnected())
                        {
                            // Because stopVpn is called from the timeout thread itself,
                            // waitConnect stays true, so the resulting disconnect is reported only
                            // once, by the failure event posted next, which carries no traffic.
                            stopVpn(context);
                            EventBus.getDefault().post(new ConnectEvent(false,null,null));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                }
            });
            waitThread.start();
        }


    }


    /**
     * Returns false on bad Base64 or an unparsable config; on success it stores the profile in
     * vpnProfile and adds it to ProfileManager each time it is called.
     */
    private boolean loadVpnProfile(Context context, String vpnConfig) {
        byte[] data;
        try {
            data = Base64.decode(vpnConfig, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ConfigParser cp = new ConfigParser();

        // The reader uses the platform default charset to decode the config bytes.
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
            ProfileManager.getInstance(context).addProfile(vpnProfile);
            return true;

        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onResume(AppCompatActivity context)
    {
        final Intent it = new Intent(context, OpenVPNService.class);
        it.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if needed; the result is kept so that onPause
        // unbinds only after a bind that succeeded.
        isBindedService=context.bindService(it, mConnection, AppCompatActivity.BIND_AUTO_CREATE);

        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (trafficListener != null)
                    trafficListener.onUpdate(intent.getStringExtra(TotalTraffic.DOWNLOAD_SESSION),
                            intent.getStringExtra(TotalTraffic.UPLOAD_SESSION));
            }
        };
        // NOT_EXPORTED limits delivery to broadcasts sent from within this app, such as the one
        // sent by TotalTraffic.calcTraffic.
        ContextCompat.registerReceiver(context, trafficReceiver, new IntentFilter(TotalTraffic.TRAFFIC_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra holds a ConnectionStatus constant name; a missing or unknown name is
                // ignored.
                String statusName = intent.getStringExtra("status");
                if (statusName == null)
                    return;
                ConnectionStatus status;
                try {
                    status = ConnectionStatus.valueOf(statusName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (status) {
                    case LEVEL_CONNECTED:

                        // Clearing the flag lets a later disconnect be reported.
                        waitConnect=false;
                        EventBus.getDefault().post(new ConnectEvent(true,null,null));
                        Log.d("EX", "onReceive: connected");

                        break;
                    case LEVEL_NOTCONNECTED:


                       // Disconnect statuses during a pending connect are suppressed; missing
                       // extras fall back to the values TotalTraffic saved, or to null if none
                       // were saved.
                       if(!waitConnect)
                       {
                           String download = intent.getStringExtra(TotalTraffic.DOWNLOAD_SESSION);
                           String upload = intent.getStringExtra(TotalTraffic.UPLOAD_SESSION);

                           if(download==null)
                               download= Saver.readString(context,"traffic_in",null);

                           if(upload==null)
                               upload= Saver.readString(context,"traffic_out",null);

                           EventBus.getDefault().post(new ConnectEvent(false,download,upload));
                           Log.d("EX", "onReceive: disconnected "+download+"  "+upload);

                       }

                       break;

                    default:
                        break;
                }
            }
        };
        ContextCompat.registerReceiver(context, statusReceiver, new IntentFilter(VpnManager.BROADCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Must follow onResume: unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered.
     */
    public void onPause(AppCompatActivity context)
    {
        if(isBindedService)
        {
            isBindedService=false;
            context.unbindService(mConnection);
        }

       context.unregisterReceiver(trafficReceiver);
       context.unregisterReceiver(statusReceiver);
    }

    /**
     * Only one listener is held; a new call replaces the old one, and null stops delivery.
     */
    public void registerTrafficUpdate(OnTrafficUpdate listener)
    {
        trafficListener=listener;
    }

    /**
     * Returns true when VPN permission is already granted; otherwise it only sets the waiting
     * state and does not prompt the user.
     */
    public boolean checkVpnAvailable(Context context) {
        final Intent intent = VpnService.prepare(context);
        if (intent == null) return true;
        VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        return false;
    }

    /**
     * Shows the same permission prompt as startVpn without loading or launching a profile.
     */
    public void startRequestActivity(AppCompatActivity context)
    {
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Ask the user for VPN permission
            try {
                context.startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        }
    }

    public boolean isConnected()
    {
        // Reads the live state from VpnStatus rather than from the events posted here.
        return VpnStatus.isVPNActive();
    }

    /**
     * Receives the strings already formatted by TotalTraffic, not raw byte counts.
     */
    public interface OnTrafficUpdate
    {
        void onUpdate(String download,String upload);
    }


}

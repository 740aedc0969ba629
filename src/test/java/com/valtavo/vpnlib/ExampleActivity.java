/*
 * Ties VpnManager into an activity's lifecycle. onCreate takes the shared manager and registers
 * the activity as its traffic listener and as an EventBus subscriber. onResume and onPause hand
 * the activity to the manager, and connect and disconnect start and stop the VPN with CONFIG.
 * Connect events go into events, and traffic values go into download and upload, for the test to
 * read.
 */
package com.valtavo.vpnlib;

import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The example: what an app's activity does with the library. It runs under Robolectric, driven by
 * VpnManagerTest.
 */
public class ExampleActivity extends AppCompatActivity implements VpnManager.OnTrafficUpdate {

    /** An OpenVPN client config, Base64-encoded as the library takes it. */
    static final String CONFIG = Base64.encodeToString(
            "client\ndev tun\nremote vpn.example.org 1194 udp\n<ca>\n-----BEGIN CERTIFICATE-----\n</ca>\n"
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    VpnManager vpnManager;
    /**
     * A blocking queue lets a test wait with poll and a timeout for an event that arrives later,
     * such as the one from a timed-out attempt.
     */
    final BlockingQueue<ConnectEvent> events = new LinkedBlockingQueue<>();
    String download, upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnManager = VpnManager.getInstance(new VpnNotifyConfig());
        vpnManager.registerTrafficUpdate(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        vpnManager.onResume(this);
    }

    @Override
    protected void onPause() {
        vpnManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before super so that the default bus, which lives for the whole
        // process, stops posting to this activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void connect() {
        vpnManager.startVpn(this, CONFIG);
    }

    public void disconnect() {
        vpnManager.stopVpn(this);
    }

    @Subscribe
    public void onConnectEvent(ConnectEvent event) {
        events.add(event);
    }

    @Override
    public void onUpdate(String download, String upload) {
        this.download = download;
        this.upload = upload;
    }
}

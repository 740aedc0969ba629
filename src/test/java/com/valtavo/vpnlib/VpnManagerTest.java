/*
 * Drives VpnManager end to end through ExampleActivity. setUp builds and resumes the activity, and
 * the helpers run the started OpenVPNService, rebind it and broadcast statuses. Each test then
 * checks the queued ConnectEvents, the activity's traffic fields, Saver, VpnStatus and
 * ProfileManager. Permission counts as granted only after ShadowVpnService.setPrepareResult(null).
 * Without that call, the tests expect the manager to ask for permission. VpnStatus, ProfileManager
 * and the EventBus outlive a test, so setUp and tearDown reset what the tests rely on.
 */
package com.valtavo.vpnlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * The jobs of PROJECT.md through the example activity, with Robolectric doing Android's part:
 * VPN permission, running a started service, handing a binder to a bind, delivering broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    private Application app;
    private ShadowApplication shadowApp;
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The engine's status outlives a test; each test starts disconnected.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // setup() runs create, start and resume, so the manager has already bound the service and
        // registered its receivers when a test begins.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        // Robolectric lists the bind of onResume among started services; only starts are wanted.
        shadowApp.clearStartedServices();
    }

    @After
    public void tearDown() {
        // The controller is never destroyed, so onDestroy's unregister never runs; without this
        // line the shared bus would keep posting to the activities of earlier tests.
        EventBus.getDefault().unregister(activity);
    }

    /** Runs the service that startVpn asked for, as Android would, and delivers its broadcast. */
    private OpenVPNService runStartedService() {
        // Unlike peekNextStartedService, this takes the start off the queue; if no start was made,
        // the next line fails with a NullPointerException.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        // onStartCommand looks up the profile by the intent's UUID and, when it finds one, records
        // it as connected and broadcasts the level.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, started)
                .create().startCommand(0, 1).get();
        // Delivers that broadcast to the manager's receiver, so the activity's events can be read
        // right after.
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Connects, then has the activity bind the running service again, now handing its binder. */
    private OpenVPNService connectBound() {
        ShadowVpnService.setPrepareResult(null);
        activity.connect();
        OpenVPNService service = runStartedService();
        // Sets the binder that a bind with this intent receives. The pause and resume below make
        // the manager bind again, this time getting the Stub, so a later stop can go through the
        // service's binder.
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void sendStatus(String status, String download, String upload) {
        // Sends the same broadcast as the service, plus session traffic extras; a null traffic
        // value reads back as null.
        app.sendBroadcast(new Intent(VpnManager.BROADCAST_ACTION).putExtra("status", status)
                .putExtra(TotalTraffic.DOWNLOAD_SESSION, download)
                .putExtra(TotalTraffic.UPLOAD_SESSION, upload));
        ShadowLooper.idleMainLooper();
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void startWithPermissionLaunchesServiceAndReportsConnected() {
        ShadowVpnService.setPrepareResult(null);
        activity.connect();
        // Peeking leaves the start queued for runStartedService and keeps its UUID for the profile
        // check below.
        Intent started = shadowApp.peekNextStartedService();
        runStartedService();

        ConnectEvent event = activity.events.poll();
        assertTrue(event.connected);
        assertNull(event.download);
        assertNull(event.upload);
        assertTrue(activity.vpnManager.isConnected());
        assertEquals(started.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID),
                ProfileManager.getInstance(app).getConnectedVpnProfile().getUUIDString());
        // Permission was granted, so no permission request was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void startWithoutPermissionAsksForItAndLaunchesNothing() {
        // No setPrepareResult(null) here, so the manager starts the permission request and sets
        // the level to waiting for the user.
        activity.connect();

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VpnManager.START_VPN_PROFILE, request.requestCode);
        assertEquals(ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, VpnStatus.getLastLevel());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void badConfigAsksAndStartsNothing() {
        // The four configs are: not Base64, no remote, a port that is not a number, and a <ca>
        // block that never closes.
        String[] badConfigs = {"not*base64!", base64("client\nproto tcp\n"),
                base64("remote vpn.example.org port\n"), base64("remote vpn.example.org\n<ca>\nno end\n")};
        // Without permission, each bad config must be refused before any permission request, so
        // the level stays not connected.
        for (String config : badConfigs) {
            activity.vpnManager.startVpn(activity, config);
            assertNull(config, shadowOf(activity).getNextStartedActivityForResult());
        }
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());

        // With permission, none of the bad configs may start the service either.
        ShadowVpnService.setPrepareResult(null);
        for (String config : badConfigs)
            activity.vpnManager.startVpn(activity, config);
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void attemptNotConnectedAfter120SecondsIsStoppedOnce() throws InterruptedException {
        ShadowVpnService.setPrepareResult(null);
        activity.connect();
        // A newer attempt: only its own timeout may fire.
        activity.connect();

        // The service is never run, so both attempts stay waiting. This poll waits in real time
        // past the 120-second timeout. The 2-second poll after it shows that only one
        // not-connected event comes.
        ConnectEvent event = activity.events.poll(130, TimeUnit.SECONDS);
        assertNotNull(event);
        assertFalse(event.connected);
        assertNull(event.download);
        assertNull(activity.events.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void stopEndsSessionAndReportsSavedTraffic() {
        OpenVPNService service = connectBound();
        // 2048 / 1024 gives 2.0 kB and 1536 / 1024 gives 1.5 kB.
        service.updateByteCount(2048, 1536);
        ShadowLooper.idleMainLooper();
        // Drops the connect event, so the next poll sees the disconnect.
        activity.events.clear();

        activity.disconnect();
        ShadowLooper.idleMainLooper();

        ConnectEvent event = activity.events.poll();
        assertFalse(event.connected);
        // The service's stop broadcast carries no traffic, so these values are the traffic saved
        // from updateByteCount.
        assertEquals("2.0 kB", event.download);
        assertEquals("1.5 kB", event.upload);
        assertFalse(activity.vpnManager.isConnected());
        assertNull(ProfileManager.getInstance(app).getConnectedVpnProfile());

        // A stop while an attempt still waits to connect is reported at once, not at the timeout.
        activity.connect();
        activity.disconnect();
        ShadowLooper.idleMainLooper();
        event = activity.events.poll();
        assertNotNull(event);
        assertFalse(event.connected);
    }

    @Test
    public void notConnectedIsDroppedWhileWaitingAndCarriesBroadcastTraffic() {
        ShadowVpnService.setPrepareResult(null);
        activity.connect();
        // The service has not run yet, so this NOTCONNECTED belongs to a waiting attempt and gives
        // no event.
        sendStatus("LEVEL_NOTCONNECTED", null, null);
        assertNull(activity.events.poll());

        runStartedService();
        activity.events.clear();
        // Once connected, a NOTCONNECTED is reported with the broadcast's own traffic; values
        // under 1024 keep the plain "n B" form.
        sendStatus("LEVEL_NOTCONNECTED", "5 B", "6 B");
        ConnectEvent event = activity.events.poll();
        assertFalse(event.connected);
        assertEquals("5 B", event.download);
        assertEquals("6 B", event.upload);
    }

    @Test
    public void resumeBindsAndRegistersNotExportedReceiversAndPauseUndoesIt() {
        // These come from setUp's resume: one bind and two receivers, each with
        // RECEIVER_NOT_EXPORTED among its flags.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertEquals(2, shadowApp.getRegisteredReceivers().size());
        for (ShadowApplication.Wrapper receiver : shadowApp.getRegisteredReceivers())
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);

        controller.pause();
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        assertTrue(shadowApp.getRegisteredReceivers().isEmpty());

        // A bind that failed is not undone.
        shadowApp.declareActionUnbindable(OpenVPNService.START_SERVICE);
        shadowApp.setUnbindServiceShouldThrowIllegalArgument(true);
        // The bind on this resume fails. If pause still unbound, the shadow would throw
        // IllegalArgumentException and fail the test.
        controller.resume().pause();
    }

    @Test
    public void statusWithNoOrUnknownNameIsDropped() {
        // The first broadcast has no status extra at all; the next uses a name that is no
        // ConnectionStatus.
        app.sendBroadcast(new Intent(VpnManager.BROADCAST_ACTION));
        sendStatus("LEVEL_UNHEARD_OF", null, null);
        assertNull(activity.events.poll());
    }

    @Test
    public void trafficIsFormattedSavedAndHandedToListener() {
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // 3 * 1024 * 1024 = 3145728 bytes, divided twice by 1024, gives 3.0 MB; 1536 gives 1.5 kB.
        service.updateByteCount(1536, 3 * 1024 * 1024);
        ShadowLooper.idleMainLooper();

        assertEquals("1.5 kB", activity.download);
        assertEquals("3.0 MB", activity.upload);
        // The same strings are saved under traffic_in and traffic_out.
        assertEquals("1.5 kB", Saver.readString(app, "traffic_in", null));
        assertEquals("3.0 MB", Saver.readString(app, "traffic_out", null));
    }

    @Test
    public void checkVpnAvailableFollowsPermission() {
        // Without permission, the check fails and sets the level to waiting for the user.
        assertFalse(activity.vpnManager.checkVpnAvailable(app));
        assertEquals(ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, VpnStatus.getLastLevel());

        ShadowVpnService.setPrepareResult(null);
        assertTrue(activity.vpnManager.checkVpnAvailable(app));
    }

    @Test
    public void requestActivityStartsOnlyWithoutPermission() {
        activity.vpnManager.startRequestActivity(activity);
        assertEquals(VpnManager.START_VPN_PROFILE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ShadowVpnService.setPrepareResult(null);
        activity.vpnManager.startRequestActivity(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void getInstanceKeepsOneManagerAndFirstNonNullConfig() {
        // Clears the kept config, so the first non-null config given below is the one kept.
        VpnManager.config = null;
        // A null config still returns the manager that the activity already holds.
        assertSame(activity.vpnManager, VpnManager.getInstance(null));
        VpnNotifyConfig first = new VpnNotifyConfig();
        VpnManager.getInstance(first);
        VpnManager.getInstance(new VpnNotifyConfig());
        assertSame(first, VpnManager.config);
    }
}

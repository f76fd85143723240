/*
 * Calls the boot, connectivity and traffic receivers directly under Robolectric. It checks their
 * effects on started activities and services, notifications, preferences and activation. VPN state
 * is faked by setting OpenVpnService's static instance and connected fields through reflection.
 * Every test that sets the VPN connected sets it back afterwards.
 */
package com.velvovia.vpn.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.vpn.AppTestBase;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.AuthorityActivity;
import com.velvovia.vpn.purchase.VpnNotifier;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

public class ReceiversTest extends AppTestBase {

    @Test
    public void bootOpensTheLauncherOnlyWhenAskedAndARefusedPermissionConnectsNothing() {
        // Without connect_when_mobile_starts set, boot must start no activity.
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());

        AppContext.getPreferences().edit().putBoolean("connect_when_mobile_starts", true).apply();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorityActivity.class.getName(), launcher.getComponent().getClassName());

        // A non-null prepare result means VpnService.prepare asks the user for permission, so
        // AuthorityActivity has to start that request for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONFIRM"));
        ActivityController<AuthorityActivity> controller = Robolectric.buildActivity(AuthorityActivity.class, launcher).setup();
        Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Refusing the request must finish the activity without starting the VPN service.
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void wifiUp(String ssid) {
        // Builds a connected Wi-Fi network whose extra info carries the SSID. Callers pass it
        // quoted, as Android reports SSIDs, while the safe list holds the bare name.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(info).setExtraInfo(ssid);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // The receiver is called directly; no broadcast is sent.
        new WifiStatusChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkUpActivatesLaterAndAnUnsafeWifiShowsTheConnectTip() throws Exception {
        AppContext.getPreferences().edit().putStringSet("safe_wifi_ssids", Collections.singleton("home")).apply();
        // home is in the safe list, so no tip is expected.
        wifiUp("\"home\"");
        assertNull(notification(VpnNotifier.ID_CONNECT_TIP));
        // With the VPN up, an unsafe network must not show the tip either.
        setConnected(true);
        wifiUp("\"cafe\"");
        setConnected(false);
        assertNull("the VPN is up", notification(VpnNotifier.ID_CONNECT_TIP));

        wifiUp("\"cafe\"");
        assertNotNull(notification(VpnNotifier.ID_CONNECT_TIP));
        // Activation is expected only after 30 s of main-looper time. At 29 s, plus 300 ms of real
        // time for work off the looper, no user exists yet; one more second must bring one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(300);
        assertNull(ServerStore.vpnUser);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("activation", () -> ServerStore.vpnUser != null);
    }

    /**
     * When disconnected, the instance is cleared to null as well as the flag.
     */
    private static void setConnected(boolean connected) throws Exception {
        Field instance = OpenVpnService.class.getDeclaredField("instance");
        Field flag = OpenVpnService.class.getDeclaredField("connected");
        instance.setAccessible(true);
        flag.setAccessible(true);
        instance.set(null, connected ? Robolectric.buildService(OpenVpnService.class).get() : null);
        flag.set(null, connected);
    }

    /**
     * sent and recv are the session's running totals. The speed extras are fixed at 2048 and 512
     * bytes per second.
     */
    private static void traffic(ByteCountReceiver receiver, long sent, long recv) {
        receiver.onReceive(AppContext.getInstance(), new Intent(BroadcastActions.getTrafficAction())
                .putExtra("sent", sent).putExtra("recv", recv).putExtra("down_speed", 2048L).putExtra("upload_speed", 512L));
    }

    private static long used(String key) {
        // -1 marks a key that was never written.
        return AppContext.getPreferences().getLong(key, -1);
    }

    @Test
    public void trafficAddsUpWhileConnectedAndTheCurrentCountResetsOnDisconnect() throws Exception {
        ByteCountReceiver receiver = new ByteCountReceiver();
        AppContext.getPreferences().edit().putLong("traffic_used_today", 1000).apply();
        try {
            setConnected(true);
            traffic(receiver, 100, 200);
            traffic(receiver, 150, 250);
            // Counts are session totals, so today grows by the rise: 1000 + 300, then + 100 to
            // reach 400, giving 1400. Current is the latest total, 400. Adding both broadcasts
            // whole would give 1700 instead.
            assertEquals(1400, used("traffic_used_today"));
            assertEquals(400, used("traffic_used_current"));
            // 2048 B/s shows as 2.0 KB/s, while 512 stays in bytes.
            assertEquals("Download 2.0 KB/s · Upload 512 B/s", notification(VpnNotifier.ID_SPEED));

            setConnected(false);
            // A broadcast while disconnected resets the current count to 0.
            traffic(receiver, 0, 0);
            assertEquals(0, used("traffic_used_current"));
            setConnected(true);
            traffic(receiver, 30, 20);
            // After the reset the new session counts from 0, so today becomes 1400 + 50.
            assertEquals(1450, used("traffic_used_today"));
            assertEquals(50, used("traffic_used_current"));
        } finally {
            // Clears the faked connection so it does not carry into other tests.
            setConnected(false);
        }
    }
}

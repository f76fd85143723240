/*
 * Starts the whole application against a local backend server, a local HTTP server for settings
 * files and an unanswered listening socket as the VPN server, then drives the launcher. StartApp's
 * onCreate prepares all of these before calling the real start, so the app activates, pings
 * servers and refreshes its online config against 127.0.0.1. The test then grants the VPN
 * permission, starts each service the launcher requested, waits for connection and counted
 * traffic, and finally checks that a clicked house ad's install is recorded. Each step prints what
 * it saw.
 */
package com.velvovia.vpn;

import static com.velvovia.vpn.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import backend.VpnBackend;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.ApiConfig;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerStore;

import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.AuthorityActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The app as it starts: its Application, then the launcher, on the backend and OpenVPN engine
 * stand-ins and a settings server on 127.0.0.1. Prints what it does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.StartApp.class)
public class AppStartTest {
    /**
     * Static so the application's onCreate, which Robolectric runs before the test, can hand them
     * to the test and to stop().
     */
    static VpnBackend backend;
    static HttpServer settings;
    static ServerSocket vpnServer;

    /** The installed app whose settings (online config, firebase_url, engine path) name 127.0.0.1. */
    public static class StartApp extends AppContext {
        @Override
        public void onCreate() {
            try {
                // A US SIM country, matching the "us" country of the one listed server.
                shadowOf(getSystemService(TelephonyManager.class)).setSimCountryIso("us");
                vpnServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                File dir = new File(getCacheDir(), "settings");
                File list = new File(dir, "server_list_opt.json");
                FileUtils.writeFile(list.getPath(), "{'DEFAULT': {'config': {'ports': {'tcp': [" + vpnServer.getLocalPort()
                        + "]}}, 'servers': [{'country': 'us', 'city': 'Local', 'host': '127.0.0.1', 'load': 10}]}}", "UTF-8");
                // The new user receives 100,000,000 bytes and 86,400 seconds (one day), and the
                // backend serves the list file written above.
                backend = new VpnBackend(100000000L, 86400L, list);
                backend.start();
                // Both the main and the alternate API URL point at the backend.
                JSONObject config = new JSONObject().put("api_server_url", backend.url()).put("api_alt_server_url", backend.url());
                FileUtils.writeFile(dir + "/settings.json", new JSONObject().put("default", config).toString(), "UTF-8");
                // settings.json and the server list are served from the same directory.
                settings = AppTestBase.serveFiles(dir);
                // The firebase_url meta-data sends the app's settings requests to the local
                // settings server.
                AppTestBase.setMetaData(this, "firebase_url", "http://127.0.0.1:" + settings.getAddress().getPort());
                // the online config an earlier run stored
                FileUtils.writeFile(getFilePath("online_config.json"), config.toString(), "UTF-8");
                File engine = new File(getFilesDir(), "engine.sh");
                FileUtils.writeFile(engine.getPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                        + System.getProperty("java.class.path") + "' openvpn.engine.Main \"$@\"\n", "UTF-8");
                engine.setExecutable(true);
                System.setProperty("openvpn.engine", engine.getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Runs last, so everything the app's start reads already exists.
            super.onCreate();
        }
    }

    @After
    public void stop() throws Exception {
        OpenVpnService.stopVpnService();
        backend.stop();
        settings.stop(0);
        vpnServer.close();
    }

    private static void print(String line) {
        System.out.println("[app start] " + line);
    }

    @Test
    public void startsActivatesLoadsServersAndConnects() throws Exception {
        AppContext app = AppContext.getInstance();
        print("settings server " + settings.getAddress() + ", backend " + backend.url() + ", VPN server 127.0.0.1:" + vpnServer.getLocalPort());
        // Activation and a non-empty list of servers that answered the ping come from the
        // background start and need the looper idled.
        waitFor("activation and the server list", () -> ServerStore.pingedServers != null && !ServerStore.pingedServers.isEmpty());
        print("activated: user " + ServerStore.vpnUser.userId + " (vpn id " + ServerStore.vpnUser.vpnId + "), "
                + ServerStore.vpnUser.getRemainingBytes() + " bytes and " + ServerStore.vpnUser.getRemainingSeconds() + " s left");
        print("servers: " + ServerStore.servers.size() + " loaded, " + ServerStore.pingedServers.size() + " answered the ping");
        for (Server server : ServerStore.pingedServers) {
            print("  " + server.host + " (" + server.country + ") " + server.delay + " ms");
        }
        // A non-zero online_json_update_time preference marks the online config as refreshed.
        waitFor("the online config", () -> AppContext.getPreferences().getLong("online_json_update_time", 0) > 0);
        print("online config refreshed: api_server_url " + ApiConfig.getServerUrl());
        print("client config copied: " + new File(AppContext.getFilePath("client.conf")).exists());

        ActivityController<AuthorityActivity> launcher = Robolectric.buildActivity(AuthorityActivity.class).setup();
        // The launcher's first action is asking for the VPN permission through an activity for
        // result.
        Intent asked = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        print("launcher asked for the VPN permission; the user grants it");
        // Granting it must make the launcher finish and start its services.
        shadowOf(launcher.get()).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(launcher.get().isFinishing());
        ServiceController<OpenVpnService> vpn = null;
        // Each started service is built by hand, since Robolectric only records the start; every
        // one other than PingService is taken to be OpenVpnService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            print("service started: " + started.getComponent().getShortClassName());
            if (started.getComponent().getClassName().equals(PingService.class.getName())) {
                Robolectric.buildService(PingService.class, started).create().startCommand(0, 1);
            } else {
                vpn = Robolectric.buildService(OpenVpnService.class, started).create().startCommand(0, 1);
            }
        }
        waitFor("VPN status 8", () -> OpenVpnService.getVpnStatus() == 8);
        print("VPN status " + OpenVpnService.getVpnStatus() + " (connected: " + OpenVpnService.isConnected() + ")");
        // A non-zero traffic_used_today preference shows the app counted VPN traffic.
        waitFor("traffic counted", () -> AppContext.getPreferences().getLong("traffic_used_today", 0) > 0);
        print("traffic counted today: " + AppContext.getPreferences().getLong("traffic_used_today", 0) + " bytes");
        assertEquals(8, OpenVpnService.getVpnStatus());
        vpn.destroy();

        // A clicked house ad's app is installed: the receiver the start registered records it.
        HouseAdManager.getHouseAd().onClicked();
        // A package-added broadcast with a package: URI, delivered by the idle below.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cleaner")));
        shadowOf(Looper.getMainLooper()).idle();
        String stat = FileUtils.readFile(AppContext.getFilePath("house_ad_stat.json"), "UTF-8");
        print("house ad app installed: " + stat);
        // The stat file's install object must hold the installed package name.
        assertTrue(new JSONObject(stat).getJSONObject("install").has("com.example.cleaner"));
    }
}

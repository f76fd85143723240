/*
 * Tests OnlineConfigUpdater against a local HTTP server. The server serves files from a "settings"
 * cache directory, and its address goes into the firebase_url meta-data. Each update starts the
 * updater thread and waits up to 20 s for it. The tests check how settings.json's layers are
 * merged and that the result and its update time are saved. They also check that the server list
 * is not fetched again just because the update time is reset, and that a "null" reply keeps the
 * cached config.
 */
package com.velvovia.vpn.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.FileUtils;

import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.AppTestBase;
import com.velvovia.vpn.app.AppContext;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineConfigUpdaterTest extends AppTestBase {
    private File dir;
    private HttpServer settings;

    @Before
    public void startSettingsServer() throws Exception {
        // A US default locale makes the "us" country and "en_us" language keys match in the merge
        // test.
        Locale.setDefault(Locale.US);
        // Clearing the online config makes each test start from what the updater loads, not a
        // config left by an earlier test.
        StatAnalytics.setOnlineConfig(null);
        dir = new File(app.getCacheDir(), "settings");
        settings = serveFiles(dir);
        setMetaData(app, "firebase_url", "http://127.0.0.1:" + settings.getAddress().getPort());
    }

    @After
    public void stopSettingsServer() {
        settings.stop(0);
    }

    private void serve(String name, String text) throws Exception {
        FileUtils.writeFile(new File(dir, name).getPath(), text, "UTF-8");
    }

    private static void update() throws InterruptedException {
        Thread updater = new OnlineConfigUpdater(AppContext.getInstance());
        updater.start();
        // The timed join keeps a stuck updater from blocking the test forever; the assertions then
        // fail on what was not saved.
        updater.join(20000);
    }

    private String saved(String name) throws Exception {
        return FileUtils.readFile(app.getFilesDir() + "/" + name, "UTF-8");
    }

    @Test
    public void mergesTheUsersCountryThenLanguageThenChannelAndSavesIt() throws Exception {
        // Merge trace: a stays 0 from default, b takes "us" from the country, c takes "en" from
        // the language over the country, d takes "gp" from the channel over both; the "cn" entry
        // is not applied.
        serve("settings.json", "{'default': {'a': 0, 'b': 0, 'c': 0, 'd': 0},"
                + " 'settings_by_country': {'us': {'b': 'us', 'c': 'us', 'd': 'us'}, 'cn': {'a': 'cn'}},"
                + " 'settings_by_lang': {'en_us': {'c': 'en', 'd': 'en'}},"
                + " 'settings_by_channel': {'google_play': {'d': 'gp'}}}");
        serve("server_list_opt.json", "{'DEFAULT': {'servers': []}}");
        long before = System.currentTimeMillis();
        update();
        JSONObject config = StatAnalytics.getJson(null);
        assertEquals("{\"a\":0,\"b\":\"us\",\"c\":\"en\",\"d\":\"gp\"}", config.toString());
        assertEquals(config.toString(), saved("online_config.json"));
        assertTrue(AppContext.getPreferences().getLong("online_json_update_time", 0) >= before);
        assertEquals("{'DEFAULT': {'servers': []}}", saved("onlinejson/server_list_opt.json"));
    }

    @Test
    public void serverListIsFetchedAgainOnlyWhenOld() throws Exception {
        serve("settings.json", "{'default': {}}");
        serve("server_list_opt.json", "{'DEFAULT': {'servers': []}}");
        update();
        serve("server_list_opt.json", "{'DEFAULT': {'servers': [{'host': 'new'}]}}");
        // Zeroing the update time is not enough to fetch the server list again: the saved copy
        // keeps the first reply's empty list.
        AppContext.getPreferences().edit().putLong("online_json_update_time", 0).apply();
        update();
        assertEquals("{'DEFAULT': {'servers': []}}", saved("onlinejson/server_list_opt.json"));
    }

    @Test
    public void nullReplyKeepsTheCachedConfigUntilARefresh() throws Exception {
        FileUtils.writeFile(AppContext.getFilePath("online_config.json"), "{'x': 1}", "UTF-8");
        // A "null" reply leaves online_config.json and the zero update time untouched and serves
        // the cached config marked with _load_from_cache; the next real reply replaces it and
        // drops the marker.
        serve("settings.json", "null");
        update();
        assertTrue(StatAnalytics.getJson(null).has("_load_from_cache"));
        assertEquals("{'x': 1}", saved("online_config.json"));
        assertEquals(0, AppContext.getPreferences().getLong("online_json_update_time", 0));

        serve("settings.json", "{'default': {'x': 2}}");
        update();
        assertFalse(StatAnalytics.getJson(null).has("_load_from_cache"));
        assertEquals("{\"x\":2}", saved("online_config.json"));
    }
}

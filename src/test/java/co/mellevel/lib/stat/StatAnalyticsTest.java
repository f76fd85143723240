/*
 * Checks that one event reaches three analytics log tags, and that getJson takes a named JSON from
 * the online config first, then from a cached file under files/onlinejson, then from a bundled
 * asset.
 */
package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.LibTestBase;
import co.mellevel.lib.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;

public class StatAnalyticsTest extends LibTestBase {

    @Test
    public void eventsReachUmengFlurryAndFirebase() {
        StatAnalytics.startFlurry("test-key");
        StatAnalytics.logEventKeyValue(context, "stat_4_2_0_server_test", "channel_err", "0+");
        assertTrue(logged("MobclickAgent", "event stat_4_2_0_server_test {channel_err=0+}"));
        assertTrue(logged("FlurryAgent", "event stat_4_2_0_server_test {channel_err=0+}"));
        // The third tag logs the event name without its stat_4_2_0_ prefix.
        assertTrue(logged("FirebaseAnalytics", "event server_test"));
    }

    @Test
    public void jsonComesFromOnlineConfigThenCachedFileThenAsset() throws Exception {
        StatAnalytics.setOnlineConfig(new JSONObject());
        assertTrue(StatAnalytics.getJson("common_config.json").has("ports"));
        // With false, loadJson finds nothing while online config and cache are both empty, even
        // though getJson just reached the asset.
        assertNull(StatAnalytics.loadJson("common_config.json", false));

        // org.json accepts the single-quoted strings used in this file.
        FileUtils.writeFile(context.getFilesDir() + "/onlinejson/common_config.json", "{'from': 'cache'}", "UTF-8");
        assertEquals("cache", StatAnalytics.getJson("common_config.json").getString("from"));

        StatAnalytics.setOnlineConfig(new JSONObject("{'common_config.json': {'from': 'online'}}"));
        assertEquals("online", StatAnalytics.getJson("common_config.json").getString("from"));
    }
}

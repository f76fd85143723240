/*
 * Robolectric tests for the house ad path. HouseAdManager parses the "default" entry of
 * house_ad_config.json, loads its icon and picture in the background, and returns the item from
 * validate only once it is usable. The first test drives that item through VpnMasterInterstitialAd
 * into HouseAdActivity and checks the screen text and the click that opens the download link. It
 * then checks that the show and click marks survive a reread of house_ad_stat.json, and that
 * installing the package makes the ad unusable. The second test checks readiness with no images,
 * with loaded images and with an image that cannot load.
 */
package com.velvovia.vpn.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import co.mellevel.lib.utils.FileUtils;

import com.velvovia.vpn.ad.platform.VpnMasterInterstitialAd;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.vpnproxy.usa.R;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HouseAdTest extends AdTestBase {
    private static final String PACKAGE = "com.example.cleaner";

    @Before
    public void setUpHouseAd() throws Exception {
        // Clearing the cached config and the stat JSON before each test makes HouseAdManager read
        // the house_ad_config.json put below and start its show and click marks from empty, so one
        // test's marks cannot leak into the next.
        setStatic(HouseAdManager.class, "houseAdConfig", null);
        setStatic(HouseAdManager.class, "statJson", new JSONObject());
        config.put("house_ad_config.json", new JSONObject().put("default", new JSONObject()
                .put("name", "Cleaner").put("package", PACKAGE).put("ad_text", "Clean up.").put("btn_text", "Get it")
                .put("icon", png("icon.png")).put("pic", png("pic.png")).put("download", "http://ads.example.com/cleaner")));
    }

    /**
     * Registers the package with the shadow package manager, so code that asks whether the
     * promoted app is installed sees it as present.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void houseAdShowsAsInterstitialAndRecordsShowAndClick() throws Exception {
        final HouseAdManager.HouseAdItem item = HouseAdManager.getHouseAd();
        // validate returns null until the icon and picture have both loaded, so right after
        // getHouseAd the item is not ready yet.
        assertNull("images not loaded yet", HouseAdManager.validate(item));
        waitFor("the images", () -> HouseAdManager.validate(item) != null);

        // The app's own house ad in the interstitial waterfall ("vpnmaster") opens HouseAdActivity.
        VpnMasterInterstitialAd ad = new VpnMasterInterstitialAd(context);
        assertTrue(ad.isLoaded());
        assertTrue(ad.show());
        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(HouseAdActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        assertEquals("Cleaner", ((TextView) screen.findViewById(R.id.house_ad_name_textview)).getText().toString());
        assertEquals("Clean up.", ((TextView) screen.findViewById(R.id.house_ad_text_textview)).getText().toString());
        assertEquals("Get it", ((TextView) screen.findViewById(R.id.house_ad_button)).getText().toString());
        // With an empty button text the screen falls back to "Install"; a fresh activity built
        // from the same intent picks up the changed item.
        item.btnText = "";
        Activity noText = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        assertEquals("Install", ((TextView) noText.findViewById(R.id.house_ad_button)).getText().toString());
        assertTrue(logged("MobclickAgent", "stat_4_4_0_house_ad_show", PACKAGE));

        // isClicked is checked here with the "package:" prefix and, after the reload below, with
        // the bare package name; both find the same mark.
        assertFalse(HouseAdManager.isClicked("package:" + PACKAGE));
        screen.findViewById(R.id.house_ad_button).performClick();
        assertEquals("http://ads.example.com/cleaner", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
        assertTrue(HouseAdManager.isClicked("package:" + PACKAGE));

        // The marks are kept in house_ad_stat.json across restarts.
        Method load = HouseAdManager.class.getDeclaredMethod("loadStatJson");
        load.setAccessible(true);
        setStatic(HouseAdManager.class, "statJson", load.invoke(null));
        assertTrue(HouseAdManager.isClicked(PACKAGE));
        assertTrue(FileUtils.readFile(AppContext.getFilePath("house_ad_stat.json"), "UTF-8").contains("shown"));

        // Once the promoted package is installed, validate rejects the item and the interstitial
        // reports not loaded, while getSpeedTestAd still returns its own package.
        install(PACKAGE);
        assertNull("its app is installed", HouseAdManager.validate(item));
        assertFalse(ad.isLoaded());
        assertEquals("com.example.speedtest", HouseAdManager.getSpeedTestAd().packageName);
    }

    @Test
    public void readiness() throws Exception {
        // parse builds an item straight from a JSON object; with neither icon nor pic there is
        // nothing to wait for, so validate returns the same instance at once.
        HouseAdManager.HouseAdItem noImages = HouseAdManager.HouseAdItem.parse(new JSONObject().put("package", "a.b"));
        assertSame("no images: ready at once", noImages, HouseAdManager.validate(noImages));
        final HouseAdManager.HouseAdItem loaded = HouseAdManager.HouseAdItem.parse(new JSONObject().put("package", "a.c")
                .put("icon", png("icon.png")));
        HouseAdManager.HouseAdItem missing = HouseAdManager.HouseAdItem.parse(new JSONObject().put("package", "a.d")
                .put("icon", png("icon.png")).put("pic", "file:///no/such.png"));
        assertNull(HouseAdManager.validate(missing));
        waitFor("the icon", () -> HouseAdManager.validate(loaded) != null);
        // Idling lets the failed load of the missing file settle, so the final null shows that a
        // failure keeps the item unready rather than an image still loading.
        idle();
        assertNull("a failed image keeps it not ready", HouseAdManager.validate(missing));
    }
}

/*
 * Tests VpnAdActivity and AdItem.isExpired. The screen shows a current promoted app from
 * AdFlags.adItems and restores that list from AdFlags.adStore when it is null. It downloads the
 * app's package from landingUrl and starts an install for it on the button. It finishes at once
 * when the list is empty. A country list in config containing the device's country switches to the
 * layout with a background image. The expiry test pins down how start and end dates decide
 * isExpired.
 */
package com.velvovia.vpn.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.utils.FileUtils;

import com.velvovia.vpn.ad.platform.AdItem;
import com.velvovia.vpn.ad.platform.VpnAdActivity;
import com.velvovia.vpn.api.ServiceApi;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.purchase.AppUtils;
import com.vpnproxy.usa.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PromotedAppTest extends AdTestBase {

    /**
     * Formats today shifted by offset days as yyyy-MM-dd in the default time zone, so day(-1) is
     * yesterday and day(0) is today.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private static AdItem item(String start, String end) {
        AdItem item = new AdItem();
        item.startDate = start;
        item.endDate = end;
        return item;
    }

    @Test
    public void screenShowsCurrentAppAndInstallsItsDownload() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // landingUrl points at this local file, so the download step copies known bytes without
        // any network.
        File apk = new File(context.getCacheDir(), "promo.apk");
        FileUtils.writeFile(apk.getPath(), "package bytes", "UTF-8");
        AdItem current = item(day(-1), day(1));
        current.packageName = "com.example.promo";
        current.title = "Promo";
        current.description = "A promoted app.";
        current.actionText = "Install now";
        current.iconUrl = png("icon.png");
        current.imageUrl = png("pic.png");
        current.landingUrl = "file://" + apk.getAbsolutePath();
        // Saved by an earlier run: the screen restores the list from AdFlags.adStore.
        FileUtils.saveList(Arrays.asList(item("2000-01-01", "2000-01-02"), current), AdFlags.adStore);
        AdFlags.adItems = null;

        Activity screen = Robolectric.buildActivity(VpnAdActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals("Promo", ((TextView) screen.findViewById(R.id.app_name_textview)).getText().toString());
        assertEquals("A promoted app.", ((TextView) screen.findViewById(R.id.content_textview)).getText().toString());
        assertEquals("Install now", ((TextView) screen.findViewById(R.id.instanll_button)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.remain_bytes_textview)).getText().toString().startsWith("Remaining data:"));
        assertNull("the plain layout has no background", screen.findViewById(R.id.background_imageview));
        ImageView icon = screen.findViewById(R.id.icon_imageview);
        waitFor("the icon", () -> icon.getDrawable() != null);

        // The refresh posts to the fixed promo host, which does not answer here: the list is kept.
        final AdItem restored = AdFlags.adItems.get(1);
        waitFor("the download", () -> restored.nativeAd != null);
        assertTrue(logged(ServiceApi.TAG, "Failed to get VPN AD"));
        File downloaded = restored.nativeAd.file;
        assertEquals("package bytes", FileUtils.readFile(downloaded.getPath(), "UTF-8"));

        screen.findViewById(R.id.instanll_button).performClick();
        ShadowActivity.IntentForResult install = shadowOf(screen).getNextStartedActivityForResult();
        // The install is started for a result with request code 1, and an OK result removes the
        // downloaded file.
        assertEquals(1, install.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals(downloaded.getAbsolutePath(), install.intent.getData().getPath());
        shadowOf(screen).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertFalse("an OK result deletes the file", downloaded.exists());

        // The country list contains the device's own country, so the next screen uses the layout
        // that has a background image.
        config.put("vpn_ad_country_V_2.8.4", "[\"xx\", \"" + AppUtils.getCountry(context) + "\"]");
        Activity alternate = Robolectric.buildActivity(VpnAdActivity.class).setup().get();
        assertNotNull("the countries' layout", alternate.findViewById(R.id.background_imageview));

        AdFlags.adItems = new ArrayList<>();
        // With an empty list there is nothing to show, so the screen finishes as soon as it is set
        // up.
        assertTrue("no ad", Robolectric.buildActivity(VpnAdActivity.class).setup().get().isFinishing());
    }

    @Test
    public void expiry() {
        // An item with no end date never expires, and one ending today still counts as live.
        assertFalse("no end date", item(day(5), null).isExpired());
        assertFalse("the end day counts in full", item(day(-3), day(0)).isExpired());
        assertTrue(item(day(-3), day(-1)).isExpired());
        // An item that starts tomorrow counts as expired, while one without a start date is not
        // expired even though its end date has passed.
        assertTrue("not started", item(day(1), day(3)).isExpired());
        assertFalse("no start date", item(null, day(-1)).isExpired());
    }
}

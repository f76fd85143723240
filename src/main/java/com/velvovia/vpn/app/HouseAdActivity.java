/*
 * The "package" extra is matched against the house, start, error and speed test slots of
 * HouseAdManager. The match fills the layout with its name, text, icon, picture and optional
 * button label. One click listener serves both buttons. The ad button records the click before
 * opening the link, and either button then closes the screen.
 */
package com.velvovia.vpn.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.HouseAdManager;
import com.vpnproxy.usa.R;

/**
 * Shows the house ad HouseAdItem.show names by its package. The show is recorded at once; the
 * button opens the download link and records the click.
 */
public class HouseAdActivity extends BaseActivity {

	private HouseAdManager.HouseAdItem houseAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives null, which TextUtils.equals matches only against an item whose
		// packageName is also null.
		houseAd = findHouseAd(getIntent().getStringExtra("package"));
		if (houseAd == null) {
			// The return is needed because finish does not stop onCreate; without it, the layout
			// code would run on a null ad.
			finish();
			return;
		}

		setContentView(R.layout.activity_house_ad);
		((TextView) findViewById(R.id.house_ad_name_textview)).setText(houseAd.name);
		((TextView) findViewById(R.id.house_ad_text_textview)).setText(houseAd.adText);
		ImageLoader.getInstance().displayImage(houseAd.icon, (ImageView) findViewById(R.id.house_ad_icon_imageview));
		ImageLoader.getInstance().displayImage(houseAd.pic, (ImageView) findViewById(R.id.house_ad_pic_imageview));
		Button button = findViewById(R.id.house_ad_button);
		// An empty or null btnText keeps the label set in the layout.
		if (!TextUtils.isEmpty(houseAd.btnText)) {
			button.setText(houseAd.btnText);
		}
		button.setOnClickListener(clickListener);
		findViewById(R.id.close_button).setOnClickListener(clickListener);

		// This runs on every onCreate, so a recreated activity records another show.
		houseAd.onShown();
	}

	@Override
	protected void onPrepare() {

	}

	private static HouseAdManager.HouseAdItem findHouseAd(String packageName) {
		// Array order sets priority: when two slots share a package, the first one listed wins.
		HouseAdManager.HouseAdItem[] items = {HouseAdManager.getHouseAd(), HouseAdManager.getStartAd(),
				HouseAdManager.getErrorAd(), HouseAdManager.getSpeedTestAd()};
		for (HouseAdManager.HouseAdItem item : items) {
			if (item != null && TextUtils.equals(item.packageName, packageName)) {
				return item;
			}
		}
		return null;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.house_ad_button) {
				// The click is recorded before the link opens, so it still counts when no app can
				// handle the link and ActivityNotFoundException is caught.
				houseAd.onClicked();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(houseAd.download)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Reached for both the ad button and the close button, so either one ends the screen.
			finish();
		}
	};
}

/*
 * Full-screen promotion screen built from AdManager's current AdItem. It picks one of two layouts
 * by country, fills the text views from the item, loads the icon, the picture and an optional
 * background, and shows the remaining VPN data with the amount highlighted. The install button
 * asks AdManager to install only when the item's local file exists; otherwise the click does
 * nothing and the screen stays open. The close button and a successful install request both finish
 * the activity. A RESULT_OK for request code 1 deletes that file, and onDestroy releases AdManager
 * when a config was loaded.
 */
package com.velvovia.vpn.ad.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.ServerStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.purchase.AppUtils;
import com.vpnproxy.usa.R;

import org.json.JSONArray;

public class VpnAdActivity extends BaseActivity {

	private TextView remainBytesView;
	private ImageView iconView;// app icon
	private ImageView picView;
	private ImageView backgroundView;
	private TextView appNameView;
	private TextView contentView;
	private Button installButton;

	private ImageLoader imageLoader;
	private AdManager adManager;
	private AdItem adConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The config parameter is read as a JSON array of country codes. The alternate layout is
		// used when the device country matches one of them, ignoring case.
		if (isInCountryList(StatAnalytics.getConfigParam("vpn_ad_country_V_2.8.4"))) {
			setContentView(R.layout.activity_vpn_ad_x);
		} else {
			setContentView(R.layout.activity_vpn_ad);
		}

		imageLoader = ImageLoader.getInstance();

		adManager = AdManager.getInstance(this);
		adManager.init();
		// With no ad config the activity finishes at once, before any view is bound, and adConfig
		// stays null.
		if (adManager == null || adManager.getAdConfig() == null) {
			finish();
			return;
		}

		adConfig = adManager.getAdConfig();
		bindViews();
		populateViews();
	}

	@Override
	protected void onPrepare() {

	}

	/**
	 * Returns false for an empty device country, for a value that is not a JSON array (the parse
	 * error is printed), and when no entry matches. For example, country "us" matches ["US","CA"].
	 */
	private boolean isInCountryList(String countryList) {
		String country = AppUtils.getCountry(this);
		if (!TextUtils.isEmpty(country)) {
			try {
				JSONArray list = new JSONArray(countryList);
				for (int i = 0; i < list.length(); i++) {
					if (country.equalsIgnoreCase(list.optString(i))) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	private void bindViews() {

		Button closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(clickListener);

		remainBytesView = findViewById(R.id.remain_bytes_textview);
		iconView = findViewById(R.id.icon_imageview);
		picView = findViewById(R.id.pic_imageview);
		backgroundView = findViewById(R.id.background_imageview);
		appNameView = findViewById(R.id.app_name_textview);
		contentView = findViewById(R.id.content_textview);

		installButton = findViewById(R.id.instanll_button);
		installButton.setOnClickListener(clickListener);
	}

	private void populateViews() {
		long remainBytes = ServerStore.getRemainBytes();
		// Everything after the first colon in the combined label and amount is highlighted.
		CharSequence remainBytesText = buildHighlightedText(getString(R.string.remain_bytes) + AppUtils.formatBytes(remainBytes));
		remainBytesView.setText(remainBytesText);

		if (!TextUtils.isEmpty(adConfig.title)) {
			appNameView.setText(adConfig.title);
		}

		if (!TextUtils.isEmpty(adConfig.description)) {
			contentView.setText(adConfig.description);
		}

		if (!TextUtils.isEmpty(adConfig.actionText)) {
			installButton.setText(adConfig.actionText);
		}

		// All images share one listener, which routes each bitmap by comparing its URI with the
		// config URLs.
		imageLoader.loadImage(adConfig.iconUrl, imageListener);
		imageLoader.loadImage(adConfig.imageUrl, imageListener);

		// The background loads only when the layout has a background view and the item has a URL.
		if (backgroundView != null && !TextUtils.isEmpty(adConfig.backgroundUrl)) {
			imageLoader.loadImage(adConfig.backgroundUrl, imageListener);
		}
	}

	// highlights the text after the colon
	private SpannableString buildHighlightedText(String message) {
		// With no colon, indexOf returns -1 and the span starts at 0, so the whole text is
		// highlighted. For example, "Left: 2 GB" highlights " 2 GB" in red at 20 dp.
		int index = message.indexOf(":");
		SpannableString text = new SpannableString(message);
		text.setSpan(new ForegroundColorSpan(Color.RED), index + 1, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(20, true), index + 1, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The icon URL is checked first, so if the icon and the image share a URL only the
			// icon view is set.
			if (adConfig.iconUrl.equals(imageUri)) {
				iconView.setImageBitmap(loadedImage);
			} else if (adConfig.imageUrl.equals(imageUri)) {
				picView.setImageBitmap(loadedImage);
			} else if (!TextUtils.isEmpty(adConfig.backgroundUrl) && adConfig.backgroundUrl.equals(imageUri)) {
				if (backgroundView != null) {
					backgroundView.setImageBitmap(loadedImage);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An install click with no existing local file returns early and leaves the screen
			// open. The close button skips this branch and goes straight to finish.
			if (v.getId() == R.id.instanll_button) {
				AdFile adFile = adConfig.getNativeAd();
				if (adFile == null || adFile.file == null || !adFile.file.exists()) {
					return;
				}

				if (adConfig != null) {
					adManager.install();
				}
			}

			finish();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK for request code 1 deletes the item's local file; the boolean result of
		// delete is ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			AdFile adFile = adConfig.getNativeAd();
			adFile.file.delete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// adConfig is null when onCreate finished early, so release is skipped for screens that
		// never showed an ad.
		if (adConfig != null) {
			adManager.release();
		}
	}
}

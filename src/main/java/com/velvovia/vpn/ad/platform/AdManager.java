package com.velvovia.vpn.ad.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.utils.FileUtils;

import com.velvovia.vpn.api.ServiceApi;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AdFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the promoted apps: AdFlags.adItems, restored from the AdFlags.adStore file and refreshed
 * from the server by init. The current ad is the first one not expired; init also downloads its
 * package file to the files dir, which install opens for result 1.
 */
public class AdManager {
	public static final String TAG = AdManager.class.getSimpleName();

	private static AdManager instance;
	private Context context;

	private AdManager(Context context) {
		this.context = context;
	}

	/**
	 * An activity gets a manager bound to it, which its release drops. Other callers share the
	 * one there is.
	 */
	public static synchronized AdManager getInstance(Context context) {
		// Each Activity replaces the shared instance, because install casts the context to
		// Activity. A non-activity context keeps the existing instance, which may hold an
		// activity.
		if (instance == null || context instanceof Activity) {
			instance = new AdManager(context);
		}
		return instance;
	}

	/**
	 * The server list and the download run off the main thread. A failed or empty reply keeps the
	 * saved list.
	 */
	public void init() {
		restoreItems();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<AdItem> items = ServiceApi.fetchVpnAds(new DeviceInfo());
					if (items != null && items.size() > 0) {
						// A non-empty reply replaces the whole list, dropping any nativeAd set on
						// the old items. download below sets it again for the current item.
						AdFlags.adItems = items;
						FileUtils.saveList(items, AdFlags.adStore);
					}
				} catch (Throwable e) {
					Log.w(TAG, "Failed to refresh VPN ads:" + e.getMessage());
				}
				// Runs even after a failed fetch, so a saved ad still gets its file.
				AdItem item = getAdConfig();
				if (item != null) {
					download(item);
				}
			}
		}).start();
	}

	public AdItem getAdConfig() {
		// Reads the file only while no list is in memory. Later saves are not read back.
		restoreItems();
		if (AdFlags.adItems != null) {
			for (AdItem item : AdFlags.adItems) {
				if (!item.isExpired()) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Opens the current ad's downloaded package in the installer, which answers OK once installed.
	 */
	public void install() {
		AdItem item = getAdConfig();
		if (item == null || item.getNativeAd() == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		// Precondition: this manager was made from an Activity and release has not run. Otherwise
		// the cast below throws.
		intent.setData(Uri.fromFile(item.getNativeAd().file));
		// Makes the installer return its result to onActivityResult under request code 1.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		((Activity) context).startActivityForResult(intent, 1);
	}

	public void release() {
		synchronized (AdManager.class) {
			// An older manager that is released later leaves a newer shared instance in place.
			if (instance == this) {
				instance = null;
			}
		}
		context = null;
	}

	private static void restoreItems() {
		if (AdFlags.adItems == null && AdFlags.adStore != null) {
			List<AdItem> saved = FileUtils.loadList(AdFlags.adStore);
			if (saved != null) {
				AdFlags.adItems = new ArrayList<>(saved);
			}
		}
	}

	/**
	 * A file already downloaded for the package is reused. A failed download leaves no file and no
	 * AdFile, so the install button stays inactive.
	 */
	private static void download(AdItem item) {
		if (TextUtils.isEmpty(item.landingUrl) || TextUtils.isEmpty(item.packageName)) {
			return;
		}
		// One file per package name. Any existing file is taken as complete and reused without
		// checking.
		File file = new File(AppContext.getFilePath(item.packageName + ".apk"));
		if (!file.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new URL(item.landingUrl).openStream();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8 * 1024];
				int n;
				// Stops at -1, the end of the stream. A blocking read into a non-empty buffer does
				// not return 0.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} catch (Throwable e) {
				Log.w(TAG, "Failed to download " + item.landingUrl + ":" + e.getMessage());
				// Closed before the delete so the file is not held open. The second close in
				// finally then does nothing.
				FileUtils.closeQuietly(out);
				file.delete();
				return;
			} finally {
				FileUtils.closeQuietly(in);
				FileUtils.closeQuietly(out);
			}
		}
		AdFile adFile = new AdFile();
		adFile.file = file;
		item.nativeAd = adFile;
		// Saved so the nativeAd file survives a restart. AdItem and AdFile must be Serializable,
		// or saveList only prints the error.
		FileUtils.saveList(AdFlags.adItems, AdFlags.adStore);
	}
}

/*
 * Callback contract for an ad's load, failure, open, close and click events.
 */
package com.velvovia.vpn.ad.platform;

public interface AdStateListener {

	void onAdLoaded();

	void onAdFailed();

	void onAdOpened();

	void onAdClosed();

	void onAdClicked();
}

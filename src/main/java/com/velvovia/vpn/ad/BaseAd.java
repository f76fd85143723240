package com.velvovia.vpn.ad;

/**
 * Base for interstitial ads. InterstitialAdManager hands in the listener each ad reports its
 * load, show, close and click events to.
 */
public abstract class BaseAd {

	/**
	 * Null until setListener is called, so every callback must check it first.
	 */
	protected InterstitialAdManager.InterstitialAdListener listener;

	public void setListener(InterstitialAdManager.InterstitialAdListener listener) {
		this.listener = listener;
	}

	public abstract String getNetworkName();

	public abstract void load();

	public abstract boolean isLoaded();

	/**
	 * Returns false, and shows nothing, until an ad has loaded.
	 */
	public abstract boolean show();
}

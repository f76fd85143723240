/*
 * Serializable wrapper for a local file that an AdItem refers to.
 */
package com.velvovia.vpn.ad.platform;

import java.io.File;
import java.io.Serializable;

public class AdFile implements Serializable {
	public File file;
}

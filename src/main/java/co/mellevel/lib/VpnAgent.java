package co.mellevel.lib;

import co.mellevel.lib.openvpn.OpenVpnService;

/**
 * The connection check the app asks before showing ads or counting traffic.
 */
public class VpnAgent {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final VpnAgent instance = new VpnAgent();

	public static VpnAgent getInstance() {
		return instance;
	}

	public boolean isConnected() {
		return OpenVpnService.isConnected();
	}
}

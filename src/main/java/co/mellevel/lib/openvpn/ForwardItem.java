package co.mellevel.lib.openvpn;

/**
 * The destination a redirected TCP connection was headed for.
 */
class ForwardItem {
	/**
	 * Stored in tcpBypassPorts under the local port the engine reported.
	 */
	String remoteIp;
	int remotePort;

	ForwardItem(String remoteIp, int remotePort) {
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
	}
}

package co.mellevel.lib.openvpn;

import java.nio.channels.SocketChannel;

/**
 * One relayed connection: the accepted local channel, keyed by the client's port, and the channel
 * to its destination.
 */
class TcpSession {
	/**
	 * The client's source port, which findUid matches against /proc/net local addresses.
	 */
	int localPort;
	SocketChannel localChannel;
	SocketChannel remoteChannel;
	String remoteIp;
	int remotePort;

	@Override
	public String toString() {
		return localPort + "->" + remoteIp + ":" + remotePort;
	}
}

package co.mellevel.lib.openvpn;

import android.content.Context;

import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection the forward server relayed: the app's uid, its destination and the strategy it
 * went by. The latest ones are kept and saved to the files dir.
 */
class TcpForwardSession implements Serializable {
	static final int MAX_SESSIONS = 100;
	private static final String FILE_NAME = "web_sessions.dat";
	static List<TcpForwardSession> webSessions = new ArrayList<>();

	int uid;
	String remoteIp;
	int remotePort;
	TcpForwardServer.ForwardStrategy strategy;
	/**
	 * Set when the session is created, in wall-clock milliseconds.
	 */
	long time = System.currentTimeMillis();

	TcpForwardSession(int uid, String remoteIp, int remotePort,
			TcpForwardServer.ForwardStrategy strategy) {
		this.uid = uid;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		this.strategy = strategy;
	}

	static synchronized void add(TcpForwardSession session) {
		webSessions.add(session);
		if (webSessions.size() > MAX_SESSIONS) {
			// Drops the oldest entry, one per add, once the list grows past MAX_SESSIONS.
			webSessions.remove(0);
		}
	}

	static synchronized void loadWebSessionsFromFile(Context context) {
		List<TcpForwardSession> list = FileUtils.loadList(CommonUtils.getFilePath(context, FILE_NAME));
		if (list != null) {
			// A null result keeps the current list.
			webSessions = list;
		}
	}

	static synchronized void saveWebSessionsToFile(Context context) {
		FileUtils.saveList(webSessions, CommonUtils.getFilePath(context, FILE_NAME));
	}
}

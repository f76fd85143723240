package co.mellevel.lib.model;

import java.io.Serializable;

/**
 * One way to reach a server: host, protocol ("tcp" or "udp") and port. A ttl of zero or less marks
 * an entry that failed its ping, so Server.removeExpired drops it.
 */
public class ServerPort implements Serializable {
    public String host;
    public String proto;
    public int port;
    /**
     * Starts at 1, so a new entry counts as valid until the ping worker sets it to 0 on failure.
     */
    public long ttl = 1L;

    public ServerPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

    @Override
    public String toString() {
        return proto + "://" + host + ":" + port;
    }
}

package co.mellevel.lib.model;

/**
 * A port whose traffic is obscured with the block's key; the control channel uses the given MTU.
 */
public class ObscuredPort extends ServerPort {
    public String key;
    /**
     * Passed to the engine only when above zero, and only with a non-empty key.
     */
    public int mtu;

    public ObscuredPort(String key, int mtu, String host, String proto, int port) {
        super(host, proto, port);
        this.key = key;
        this.mtu = mtu;
    }
}

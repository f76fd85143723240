/*
 * Server entry with host, protocol and port only, no obscuring key.
 */
package co.mellevel.lib.model;

public class PlainPort extends ServerPort {

    public PlainPort(String host, String proto, int port) {
        super(host, proto, port);
    }
}

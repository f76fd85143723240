/*
 * Checks that PingWorker probes a server's udp entries and keeps only those that answer. A local
 * DatagramSocket plays the far end and answers only a datagram whose first byte, XORed with the
 * first byte of "k3y", equals 7 << 3, which is 56. The PlainPort on the same port is expected to
 * go unanswered, while the ObscuredPort built with "k3y" gets a reply.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.model.ObscuredPort;
import co.mellevel.lib.model.PlainPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerPort;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class PingWorkerTest {

    @Test
    public void udpEntryAnswersOnlyToTheEnginesOpeningWithItsKeyApplied() throws Exception {
        final byte[] key = "k3y".getBytes("UTF-8");
        try (DatagramSocket engineServer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // answers a client hard reset (opcode 7, key id 0) once the key is taken off
            Thread answering = new Thread(() -> {
                byte[] buffer = new byte[1500];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        engineServer.receive(packet);
                        if ((buffer[0] ^ key[0]) == 7 << 3) {
                            // The reply is the single byte 8 << 3, which is 64, sent back to the
                            // probe's address.
                            engineServer.send(new DatagramPacket(new byte[] {8 << 3}, 1, packet.getSocketAddress()));
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            answering.start();
            int port = engineServer.getLocalPort();
            ServerPort obscured = new ObscuredPort("k3y", 1200, "127.0.0.1", "udp", port);
            Server server = new Server();
            server.host = "127.0.0.1";
            server.addEntries(Arrays.asList(new PlainPort("127.0.0.1", "udp", port), obscured));

            // The timeout is static. It is cut to 1000 ms so the unanswered probe ends quickly,
            // then set back to 3000 ms for other users.
            PingWorker.timeoutMillis = 1000;
            PingWorker worker = new PingWorker();
            worker.setServer(server);
            worker.ping();
            PingWorker.timeoutMillis = 3000;

            // Only the entry that answered is kept. Its delay is at least 1, and both entries were
            // probed, one channel each.
            assertEquals(1, server.getEntries().size());
            assertSame(obscured, server.getEntries().get(0));
            assertTrue(server.delay >= 1);
            assertEquals(2, worker.getChannelCount());
        }
    }
}

package co.mellevel.lib.net;

import co.mellevel.lib.model.ObscuredPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerPort;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probes every port entry of its servers at once: a TCP entry by connecting, a UDP entry by
 * sending the engine's opening datagram and waiting for an answer. A server's delay becomes the
 * time of its fastest answering entry; entries that fail are expired and removed, and a server
 * with none left gets delay -1.
 */
public class PingWorker {
    /**
     * Applies to each connect and each UDP receive, and also scales the pool's overall wait.
     */
    public static int timeoutMillis = 3000;
    public static int maxThreads = 32;

    private List<Server> servers = new ArrayList<>();
    private final AtomicInteger channelCount = new AtomicInteger();
    private final AtomicInteger failedCount = new AtomicInteger();

    public void setServer(Server server) {
        servers = Collections.singletonList(server);
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    /**
     * Blocks until every entry was probed or timed out.
     */
    public void ping() {
        ExecutorService pool = Executors.newFixedThreadPool(maxThreads);
        // Keyed by entry identity, since ServerPort does not override equals, so two entries with
        // equal fields stay apart.
        final Map<ServerPort, Long> delays = new ConcurrentHashMap<>();
        for (final Server server : servers) {
            // One task per entry. At most maxThreads run at once, and the rest queue.
            for (final ServerPort entry : server.getEntries()) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        long start = System.nanoTime();
                        // Anything not "udp", including a null proto, is probed over TCP.
                        boolean answered = "udp".equalsIgnoreCase(entry.proto) ? probeUdp(entry) : probeTcp(entry);
                        if (answered) {
                            // Rounded up, so an answer within the first millisecond still counts
                            // as measured (a delay of 0 would rank as unmeasured).
                            delays.put(entry, (System.nanoTime() - start + 999999L) / 1000000L);
                        }
                    }
                });
            }
        }
        pool.shutdown();
        try {
            // Example: 3 servers at 3000 ms wait at most 3000 × 4 + 1000 = 13000 ms. After that,
            // the pool is interrupted and the results gathered so far are used.
            pool.awaitTermination(timeoutMillis * (long) (servers.size() + 1) + 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();

        for (Server server : servers) {
            long best = -1;
            for (ServerPort entry : server.getEntries()) {
                Long delay = delays.get(entry);
                if (delay == null) {
                    // No answer, so ttl 0 marks the entry for removeExpired just below.
                    entry.ttl = 0L;
                } else if (best < 0 || delay < best) {
                    best = delay;
                }
            }
            server.removeExpired();
            // Stays -1 when no entry answered.
            server.delay = (int) best;
        }
    }

    private boolean probeTcp(ServerPort entry) {
        Socket socket = new Socket();
        // Counted per channel opened, before the outcome is known.
        channelCount.incrementAndGet();
        try {
            socket.connect(new InetSocketAddress(entry.host, entry.port), timeoutMillis);
            return true;
        } catch (Throwable e) {
            failedCount.incrementAndGet();
            return false;
        } finally {
            HttpApiClient.closeQuietly(socket);
        }
    }

    private boolean probeUdp(ServerPort entry) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            channelCount.incrementAndGet();
            socket.setSoTimeout(timeoutMillis);
            // A connected datagram socket has a fixed peer, so the send needs no address and only
            // that peer's datagrams are received.
            socket.connect(new InetSocketAddress(entry.host, entry.port));
        } catch (Throwable e) {
            // Only setup failures count here. A UDP entry that sends no answer returns false
            // without being counted.
            failedCount.incrementAndGet();
            HttpApiClient.closeQuietly(socket);
            return false;
        }
        try {
            byte[] hello = openingPacket(entry);
            socket.send(new DatagramPacket(hello, hello.length));
            // A longer answer is truncated to 1500 bytes, which still counts as an answer.
            byte[] answer = new byte[1500];
            socket.receive(new DatagramPacket(answer, answer.length));
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            socket.close();
        }
    }

    /**
     * The client's hard reset: opcode P_CONTROL_HARD_RESET_CLIENT_V2 with key id 0, a random
     * session id, an empty ack array and packet id 0. An obscured entry XORs it with its key.
     */
    static byte[] openingPacket(ServerPort entry) {
        // 1 opcode byte + 8 session id bytes + 1 ack array length (0) + 4 packet id bytes = 14.
        // The last five bytes stay zero.
        byte[] packet = new byte[14];
        // 7 << 3 = 0x38, which puts the opcode in the top five bits and key id 0 in the low three.
        packet[0] = (byte) (7 << 3);
        byte[] session = new byte[8];
        new SecureRandom().nextBytes(session);
        System.arraycopy(session, 0, packet, 1, 8);
        if (entry instanceof ObscuredPort && ((ObscuredPort) entry).key != null
                && ((ObscuredPort) entry).key.length() > 0) {
            byte[] key = ((ObscuredPort) entry).key.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < packet.length; i++) {
                // The key repeats over the packet. With a 4-byte key, byte 5 is XORed with key[1].
                packet[i] ^= key[i % key.length];
            }
        }
        return packet;
    }

    public int getChannelCount() {
        return channelCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }
}

/*
 * Checks Server's ordering and its speed level using servers that have only their delay and load
 * set.
 */
package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ServerTest {

    private static Server server(int delay, int load) {
        Server server = new Server();
        server.delay = delay;
        server.load = load;
        return server;
    }

    @Test
    public void scoreRanksServersAndDelayGivesTheSpeedLevel() {
        Server slow = server(200, 250), fast = server(50, 0), far = server(2000, 0), unmeasured = server(-1, 0);
        // A delay of 200 with a load of 250 scores 2700, a delay of 2000 scores 1, and an
        // unmeasured delay of -1 scores 0.
        assertEquals(2700, slow.getScore());
        assertEquals(1, far.getScore());
        assertEquals(0, unmeasured.getScore());
        List<Server> list = Arrays.asList(unmeasured, far, slow, fast);
        Collections.sort(list);
        // The scores 2700, 1 and 0 sort in that order behind fast, so the natural order runs from
        // the highest score down.
        assertEquals(Arrays.asList(fast, slow, far, unmeasured), list);

        // Each pair of delays marks one border: 0 to 300 gives level 4, 301 to 500 gives 3, 501 to
        // 1000 gives 2, 1001 gives 1, and -1 gives 0.
        int[] delays = {-1, 0, 300, 301, 500, 501, 1000, 1001};
        int[] levels = {0, 4, 4, 3, 3, 2, 2, 1};
        for (int i = 0; i < delays.length; i++) {
            assertEquals("delay " + delays[i], levels[i], server(delays[i], 0).getSpeedLevel());
        }
    }
}

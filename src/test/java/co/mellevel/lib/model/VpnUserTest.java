/*
 * Checks VpnUser's limit arithmetic: setLimits replaces the limits, addLimits adds to them, and -1
 * means unlimited.
 */
package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VpnUserTest {

    @Test
    public void limitsAreReplacedAddedAndKeptUnlimited() throws Exception {
        VpnUser user = new VpnUser();
        user.setLimits(1000, 60);
        // 1000 allowed bytes less 300 already used leaves 700, and the JSON form's remainBytes
        // carries the same value.
        user.setBaseBytes(300);
        assertEquals(700, user.getRemainingBytes());
        assertEquals(700, VpnUser.toJson(user).getLong("remainBytes"));
        user.addLimits(100, 100);
        assertEquals(800, user.getRemainingBytes());
        // Seconds are checked to within one, because time passes while the test runs.
        assertTrue(Math.abs(user.getRemainingSeconds() - 160) <= 1);

        // A negative byte limit reads as zero remaining and makes the user inactive.
        user.setLimits(-5, 0);
        assertEquals(0, user.getRemainingBytes());
        assertFalse(user.isActive());
        user.addLimits(0, 100);
        assertTrue(Math.abs(user.getRemainingSeconds() - 100) <= 1);

        user.addLimits(-1, -1);
        user.addLimits(500, 100);
        // Once a limit is -1, adding 500 bytes and 100 seconds leaves both at -1, and the user
        // counts as active.
        assertEquals(-1, user.getRemainingBytes());
        assertEquals(-1, user.getRemainingSeconds());
        assertTrue(user.isActive());
    }
}

/*
 * Runs ActivationTask against LibTestBase's backend and checks what it leaves behind. On success
 * it sends steps 101 and then 102 and leaves an enabled ServerStore.vpnUser holding the backend's
 * 5,000,000 bytes and about an hour. It also stores that user, so CommonUtils.restore brings back
 * the same token. On failure it still sends both steps, sets no user and logs an activation error
 * event.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.LibTestBase;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.ServerStore;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ActivationTaskTest extends LibTestBase {

    @Test
    public void activatesQueriesRemainAndSavesTheUser() throws Exception {
        runAndIdle(new ActivationTask(context));
        assertEquals(Arrays.asList(101, 102), steps);
        VpnUser user = ServerStore.vpnUser;
        assertTrue(user.enabled);
        assertEquals(5000000L, user.getRemainingBytes());
        // The check allows for a few seconds to pass between the grant and this line.
        assertTrue(user.getRemainingSeconds() > 3500);

        // Clearing the user in memory first proves that restore reads it back from storage.
        ServerStore.vpnUser = null;
        CommonUtils.restore(context);
        assertEquals(user.userToken, ServerStore.vpnUser.userToken);

        // a stored user that is not enabled is only queried again
        ServerStore.vpnUser.enabled = false;
        runAndIdle(new ActivationTask(context));
        // The same userId together with enabled becoming true again shows that the stored user was
        // refreshed instead of being replaced.
        assertEquals(user.userId, ServerStore.vpnUser.userId);
        assertTrue(ServerStore.vpnUser.enabled);
    }

    @Test
    public void failedActivationLeavesNoUser() throws Exception {
        // Pointing the api url at the closed port makes the activation request fail to connect.
        StatAnalytics.setOnlineConfig(new JSONObject().put("api_server_url", "http://127.0.0.1:" + closedPort));
        runAndIdle(new ActivationTask(context));
        assertEquals(Arrays.asList(101, 102), steps);
        assertNull(ServerStore.vpnUser);
        assertTrue(logged("MobclickAgent", "stat_4_9_0_user_activate_error"));
    }
}

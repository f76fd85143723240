/*
 * Tracks a user's VPN quota as remaining bytes and an expiry time, where -1 in either means
 * unlimited. Limits are set or extended in place, and the JSON helpers convert to and from a
 * JSONObject; toJson first folds the consumed baseBytes into remainBytes.
 */
package co.mellevel.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnUser {
    public int vpnId;
    public int userId;
    public String userToken;
    public String activatedAt;
    public boolean enabled = true;
    private long remainBytes;
    /**
     * Absolute expiry in epoch milliseconds, -1 for unlimited and 0 for none.
     */
    private long expireTime;
    private long baseBytes;

    public VpnUser() {
        vpnId = 0;
        userId = 0;
        userToken = "";
        activatedAt = "";
        remainBytes = 0;
        expireTime = 0L;
    }

    /**
     * Example: remainBytes 1000 with baseBytes 300 gives 700; usage at or beyond the quota gives 0
     * rather than a negative value.
     */
    public long getRemainingBytes() {
        if (remainBytes == -1)
            return -1L;

        if (remainBytes > baseBytes)
            return remainBytes - baseBytes;

        return 0L;
    }
    public long getRemainingSeconds() {
        if (expireTime == -1)
            return -1L;

        long t = (expireTime - System.currentTimeMillis()) / 1000;
        return t > 0L ? t : 0L;
    }
    public boolean isActive() {
        return expireTime == -1 || expireTime > System.currentTimeMillis();
    }
    /**
     * Replaces both limits; any zero or negative value other than -1 sets that limit to 0, and
     * seconds become an absolute expiry counted from now.
     */
    public void setLimits(long bytes, long seconds) {
        if (bytes == -1L)
            remainBytes = -1L;
        else if (bytes > 0L)
            remainBytes = bytes;
        else
            remainBytes = 0L;

        if (seconds == -1L)
            expireTime = -1L;
        else if (seconds > 0L)
            expireTime = System.currentTimeMillis() + seconds * 1000;
        else
            expireTime = 0L;
    }

    /**
     * An unlimited value stays unlimited, because additions apply only when the current value is
     * non-negative.
     */
    public void addLimits(long bytes, long seconds) {
        if (bytes == -1L)
            remainBytes = -1L;
        else if (bytes > 0 && remainBytes >= 0)
            remainBytes += bytes;

        if (seconds == -1L)
            expireTime = -1L;
        else if (seconds > 0 && expireTime >= 0) {
            long remainingMillis = expireTime - System.currentTimeMillis();
            expireTime = System.currentTimeMillis() + seconds * 1000;
            // Unused time carries over: with 60 s left, adding 120 s expires 180 s from now; an
            // already expired time counts from now.
            if (remainingMillis > 0)
                expireTime += remainingMillis;
        }
    }

    public void setBaseBytes(long baseBytes) {
        this.baseBytes = baseBytes;
    }

    public static VpnUser fromJson(JSONObject jo) throws JSONException {
        VpnUser user = new VpnUser();
        user.vpnId = jo.getInt("vpnId");
        user.userId = jo.getInt("userId");
        user.userToken = jo.getString("userToken");
        user.activatedAt = jo.getString("activatedAt");

        user.remainBytes = jo.getLong("remainBytes");
        user.expireTime = jo.getLong("expireTime");
        return user;
    }

    public static JSONObject toJson(VpnUser user) throws JSONException {
        if (user == null)
            throw new JSONException("Invalid user");

        // Mutates the user so the exported remainBytes already excludes usage; baseBytes is reset
        // so that usage is not subtracted a second time.
        user.remainBytes = user.getRemainingBytes();
        user.baseBytes = 0L;

        JSONObject jo = new JSONObject();
        jo.put("vpnId", user.vpnId);
        jo.put("userId", user.userId);
        jo.put("userToken", user.userToken);
        jo.put("activatedAt", user.activatedAt);
        jo.put("remainBytes", user.remainBytes);
        jo.put("expireTime", user.expireTime);
        return jo;
    }
}

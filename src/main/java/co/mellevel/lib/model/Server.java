/*
 * Models one VPN server: host, country with its derived ip, load, measured delay and a list of
 * port entries. getScore folds delay and load into one value, and compareTo orders servers by that
 * value from highest to lowest, so sorting a list puts the best-scoring server first.
 */
package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import co.mellevel.lib.utils.CommonUtils;

public class Server implements Serializable, Comparable {
    public String host = "";
    public int score = 0;
    public String ip = "";
    public int load = 0;
    public String country = "us";   // Country code
    public String label = "";
    public int weight = 1;
    /**
     * -1 means not yet measured; getScore and getSpeedLevel then both return 0, their lowest
     * value.
     */
    public int delay = -1;
    public boolean vip;

    private List<ServerPort> entries = new ArrayList<>();

    public Server() {
    }

    public Server(String country) {
        this();
        setCountry(country);
    }

    public List<ServerPort> getEntries() {
        return entries;
    }

    public void addEntries(List<ServerPort> list) {
        entries.addAll(list);
    }

    /**
     * Drops every entry whose ttl has reached zero or below.
     */
    public void removeExpired() {
        if (entries == null || entries.size() == 0)
            return;

        Iterator<ServerPort> i = entries.iterator();
        while (i.hasNext()) {
            if (i.next().ttl <= 0L)
                i.remove();
        }
    }

    public void setCountry(String country) {
        this.country = country;
        this.ip = CommonUtils.getCountryIp(country);
    }

    /**
     * Example: delay 200 and load 250 give ratio 0.5 and d = 200 * 1.5 = 300, so the score is
     * 2700. Any d of 3000 or more scores 1, which still ranks above an unmeasured server at 0.
     */
    public int getScore() {
        if (delay <= 0)
            return 0;

        float ratio = (500 - Math.min(500, load)) / 500f;
        int d = (int) (delay * (1 + ratio * ratio * 2));
        return d >= 3000 ? 1 : 3000 - d;
    }
    public int getSpeedLevel() {
        if (delay < 0)
            return 0;

        if (delay <= 300)
            return 4;

        if (delay <= 500)
            return 3;

        if (delay <= 1000)
            return 2;

        return 1;
    }

    @Override
    public String toString() {
        return host + "(" + country + "), vip:" + vip + ", load:" + load
                    + ", delay:" + delay
                    + ", score:" + getScore();
    }

    @Override
    public int compareTo(Object another) {
        return compareByScore((Server) another);
    }

    /**
     * Reversed comparison, so a higher score sorts earlier.
     */
    public int compareByScore(Server another) {
        int x = getScore(), y = another.getScore();
        return (x > y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static final int[] SIGNS = new int[]{-1, 1};
}

package com.velvovia.vpn.data;

/**
 * What the BONUS endpoint granted: bonus bytes (amount) and bonus seconds.
 */
public class BonusGrant {
    public long amount;
    /**
     * AppUtils.handleBonus turns this into whole days, rounding down.
     */
    public long seconds;

    public BonusGrant(long amount, long seconds) {
        this.amount = amount;
        this.seconds = seconds;
    }
}

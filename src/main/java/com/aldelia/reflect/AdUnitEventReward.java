package com.aldelia.reflect;

/**
 * An immutable record of one reward outcome: the unit and zone, the amount granted and whether the
 * reward succeeded.
 */
public class AdUnitEventReward {

    public final String unit;
    public final String zone;
    public final float amount;
    public final boolean succeed;

    public AdUnitEventReward(String unit, String zone, float amount, boolean succeed) {
        this.unit = unit;
        this.zone = zone;
        this.amount = amount;
        this.succeed = succeed;
    }
}

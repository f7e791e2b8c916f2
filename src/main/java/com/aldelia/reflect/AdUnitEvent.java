package com.aldelia.reflect;

/**
 * An immutable record of one ad action: the unit and zone where it happened, the action as an int
 * code, and an optional extras payload.
 */
public class AdUnitEvent {

    public final String unit;
    public final String zone;
    public final int action;
    public final Object extras;

    public AdUnitEvent(String unit, String zone, int action, Object extras) {
        this.unit = unit;
        this.zone = zone;
        this.action = action;
        this.extras = extras;
    }
}

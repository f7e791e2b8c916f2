package com.aldelia.reflect;

/**
 * Receives an ad unit's play results and reward outcomes, each tagged with the unit's identifier
 * and zone.
 */
public interface AdUnitObserver {

    void onPlayAdResult(String adUnitIdentifier, String zone, AdActionType action, Object extras);

    void onRewardResult(String adUnitIdentifier, String zone, float amount, boolean succeeded);
}

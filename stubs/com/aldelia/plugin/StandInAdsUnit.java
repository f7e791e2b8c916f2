/*
 * Stand-in for an ad network (ad services are not rebuilt). Config name and id "StandInAds"; its
 * config {"zones": [...]} names the zones it serves, and each result follows from its input.
 */
package com.aldelia.plugin;

import android.content.Context;

import com.aldelia.reflect.AdActionType;
import com.aldelia.reflect.AdUnit;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class StandInAdsUnit extends AdUnit {

    private final List<String> mZones = new ArrayList<String>();

    public StandInAdsUnit(Context context) {
        super(context);
    }

    @Override
    public String getId() {
        return "StandInAds";
    }

    @Override
    public String identify() {
        return "stand-in ad network serving " + mZones;
    }

    @Override
    public void configure(JSON config) {
        try {
            for (JSON zone : config.get("zones").getArrayElements()) {
                mZones.add(zone.getStringValue());
            }
        } catch (JSONException e) {
            AldeliaLog.e(getId(), "Bad zones config: %s", e.getMessage());
        }
    }

    /** AD_STARTED, a reward when params hold "reward" (its amount), AD_ENDED; LOAD_FAILED for an unknown zone. */
    @Override
    public void play(String zone, JSON params) {
        if (!isAvailable(zone)) {
            mObserver.onPlayAdResult(getId(), zone, AdActionType.LOAD_FAILED, null);
            return;
        }
        mObserver.onPlayAdResult(getId(), zone, AdActionType.AD_STARTED, null);
        String reward = params.get("reward").toString();
        if (!reward.isEmpty()) {
            mObserver.onRewardResult(getId(), zone, Float.parseFloat(reward), true);
        }
        mObserver.onPlayAdResult(getId(), zone, AdActionType.AD_ENDED, null);
    }

    @Override
    public void play() {
        play(mZones.isEmpty() ? "" : mZones.get(0), JSON.EmptyJSON);
    }

    @Override
    public void hide(String zone) {
        mObserver.onPlayAdResult(getId(), zone, AdActionType.AD_CANCELED, null);
    }

    @Override
    public void cacheControl(JSON opts) {
        String zone = opts.get("zone").toString();
        mObserver.onPlayAdResult(getId(), zone, isAvailable(zone) ? AdActionType.LOADED : AdActionType.LOAD_FAILED, null);
    }

    @Override
    public boolean isAvailable(String zone) {
        return mZones.contains(zone);
    }
}

/*
 * Built from one placement config, matched against the units registered by id. The parallel lists
 * mUnits and mZones keep each entry's unit and zone at the same index. Plays rotate round-robin
 * through the entries and skip unavailable ones, and hide acts on the entry played last.
 */
package com.aldelia.plugin;

import com.aldelia.reflect.AdUnit;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named list of ad unit and zone entries, from {"id": "...", "units": [{"unit": "...", "zone": "..."}]}.
 * Each play takes the next available entry after the one played last.
 */
public class Placement {

    private static final String TAG = PluginAldeliaAds.TAG;

    private final String mId;
    private final List<AdUnit> mUnits = new ArrayList<AdUnit>();
    private final List<String> mZones = new ArrayList<String>();
    /**
     * Index of the entry played last. It stays -1 until the first play, so the first search starts
     * at index 0.
     */
    private int mLast = -1;

    public Placement(Map<String, AdUnit> unitsById, JSON config) throws JSONException {
        mId = config.get("id").getStringValue();
        for (JSON entry : config.get("units").getArrayElements()) {
            String unitId = entry.get("unit").getStringValue();
            AdUnit unit = unitsById.get(unitId);
            // An unknown unit id drops only that entry. Its zone is never read, so both lists stay
            // the same length.
            if (unit == null) {
                AldeliaLog.e(TAG, "Placement '%s' names no registered AdUnit '%s'. Left out.", mId, unitId);
                continue;
            }
            mUnits.add(unit);
            mZones.add(entry.get("zone").getStringValue());
        }
    }

    public String getId() {
        return mId;
    }

    public boolean isAvailable() {
        for (int i = 0; i < mUnits.size(); ++i) {
            if (mUnits.get(i).isAvailable(mZones.get(i))) {
                return true;
            }
        }
        return false;
    }

    public void playNextPlacementAdUnit() {
        for (int n = 1; n <= mUnits.size(); ++n) {
            // The search starts after mLast and wraps: with three entries and mLast 1, it tries 2,
            // 0, then 1, so the entry played last is tried last. With no entries the loop never
            // runs, and only the error is logged.
            int i = (mLast + n) % mUnits.size();
            if (mUnits.get(i).isAvailable(mZones.get(i))) {
                mLast = i;
                mUnits.get(i).play(mZones.get(i), JSON.EmptyJSON);
                return;
            }
        }
        AldeliaLog.e(TAG, "Placement '%s' has no available AdUnit.", mId);
    }

    public void hide() {
        // Before any play there is no entry to hide, so nothing happens.
        if (mLast >= 0) {
            mUnits.get(mLast).hide(mZones.get(mLast));
        }
    }
}

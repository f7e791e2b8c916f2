/*
 * Loads ad providers by reflection from a JSON config, keeps them both by id and in load order,
 * groups them into named placements, and forwards play, hide and cache requests to them on the
 * main thread. initialize must run first: it builds the units, then the placements, which are
 * handed the unit map, and then registers for lifecycle callbacks. Results that units report
 * through the observer callbacks are traced in the background and emitted to native code on the GL
 * thread. Lifecycle events go to every loaded unit in load order.
 */
package com.aldelia.plugin;

import android.content.Context;
import android.content.Intent;

import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.reflect.AdActionType;
import com.aldelia.reflect.AdUnit;
import com.aldelia.reflect.AdUnitEvent;
import com.aldelia.reflect.AdUnitEventReward;
import com.aldelia.reflect.AdUnitObserver;
import com.aldelia.reflect.JNICallable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginAldeliaAds implements AdUnitObserver, PluginListener {

    public static final String TAG = "AldeliaAds";

    /**
     * Static, but the constructor resets it to false, so each new instance can initialize once
     * even if an earlier instance already did.
     */
    private static boolean _initialized = false;

    /**
     * Keyed by each unit's own getId(). A later unit with the same id replaces the earlier one
     * here, but both stay in _ad_units.
     */
    private HashMap<String, AdUnit> _ad_units_map;
    private HashMap<String, Placement> _placements;
    /**
     * Load order; lifecycle forwarding walks this list, so units reach it even if they are missing
     * from the map.
     */
    private ArrayList<AdUnit> _ad_units;
    private Context _context;
    /**
     * The first unit whose class was found and constructed. The playAd overloads that take no unit
     * id use it.
     */
    private AdUnit _defaultAdUnit;

    /**
     * Points at the most recently constructed instance.
     */
    public static PluginAldeliaAds _instance;

    public PluginAldeliaAds(Context ctx) {
        _initialized = false;
        _ad_units_map = new HashMap<String, AdUnit>();
        _placements = new HashMap<String, Placement>();
        _ad_units = new ArrayList<AdUnit>();
        _context = ctx;
        _defaultAdUnit = null;
        _instance = this;
    }

    public void initialize(JSON json) {
        if (_initialized) {
            AldeliaLog.d(TAG, "Already initialized");
            return;
        }

        // The flag is set before the null check, so a call with a null config still uses up the
        // single initialization and later calls with a real config are ignored.
        _initialized = true;

        if (json == null) {
            AldeliaLog.e(TAG, "Plugin config is null");
            return;
        }

        // Units are created first so the map is filled before any Placement is given it.
        createAdUnits(json);
        createPlacements(json);
        AldeLia.addListener(this);

        dumpAdUnitsInfo();
    }

    public List<String> getPlacements() {
        // The ids come out in HashMap iteration order, not config order.
        List<String> l = new ArrayList<String>();
        for(Placement p : _placements.values()) {
            l.add(p.getId());
        }
        return l;
    }

    protected void createPlacements(JSON config) {
        try {
            // Any exception while reading or building placements ends the loop; placements already
            // added are kept and the rest are skipped with one error log.
            JSON[] placements = config.get(TAG).get("placements").getArrayElements();
            for(JSON placement : placements) {
                Placement p = new Placement(_ad_units_map, placement);
                _placements.put(p.getId(), p);
            }
        }
        catch(Exception e) {
            AldeliaLog.e(TAG, "No placements config.");
        }
    }

    protected void createAdUnits(final JSON json) {
        if (json == null) {
            AldeliaLog.e(TAG, "PluginAldeliaAds got no configuration data.");
            return;
        }

        try {

            // Only the first element of the units array is read, and its own elements are taken as
            // unit names.
            JSON units = json.get(TAG, "units").getArrayElements()[0];


            final JSON[] unit_configs = units.getArrayElements();

            for (final JSON configuration : unit_configs) {

                final String className = configuration.getStringValue();

                // The enabled flag comes from the top-level block named after the unit, e.g.
                // {"Foo":{"enabled":false}} skips Foo.
                if (isEnabled(className, json)) {
                    JSON cfg = json.get(className);
                    createAdUnit(className, cfg);
                }
                else {
                    AldeliaLog.e(TAG, "AdUnit %s is disabled. Not loading.", className);
                }
            }
        } catch (Exception x) {
            // Reached only when the units list itself can't be read; failures of single units are
            // caught in isEnabled and createAdUnit and don't end the loop.
            AldeliaLog.e(TAG, "No AdUnits config.");
        }
    }

    /**
     * Defaults to true when there is no block or no "enabled" key; only an exception while reading
     * gives false.
     */
    protected boolean isEnabled(String cl, JSON json) {
        boolean ret = true;
        try {
            JSON adunit =  json.get(cl);
            if (adunit != JSON.EmptyJSON) {
                JSON enabled = adunit.get("enabled");
                if (enabled != JSON.EmptyJSON) {
                    ret = enabled.getBooleanValue();
                }
            }
        }
        catch(Exception x) {
            AldeliaLog.e(TAG, "Checking %s AdUnit status got error: %s. Assuming not enabled.", cl, x.getMessage());
            ret = false;
        }
        return ret;
    }

    protected void createAdUnit(String adUnitClassName, JSON adUnitConfiguration) {
        if (adUnitClassName == null) {
            AldeliaLog.e(TAG, "Found config for AdUnit w/o class definition.");
            return;
        }

        // Logged but not fatal: the unit is still created and configure receives null.
        if (adUnitConfiguration == null) {
            AldeliaLog.e(TAG, "AdUnit with class '" + adUnitClassName + "' has no configuration block.");
        }

        try {
            // Exceptions from addProvider, including any thrown by the unit's configure, stop
            // here, so one bad unit doesn't stop the others.
            addProvider(adUnitClassName, adUnitConfiguration);
        } catch (Exception x) {
            x.printStackTrace();
            AldeliaLog.e(TAG, "Error creating delegated AdUnit: '" + adUnitClassName + "'. Reason: '" + x.toString() + "'");
        }
    }

    /**
     * Returns null on any failure: class not found, no constructor taking a Context, a throwing
     * constructor, or a class that isn't an AdUnit, since the cast is inside the try.
     */
    protected AdUnit getClassByName(String provider_class_name) {
        AdUnit unit = null;
        try {
            Class<?> provider_class = Class.forName(provider_class_name);
            Constructor<?> c = provider_class.getDeclaredConstructor(Context.class);
            unit = (AdUnit)c.newInstance(_context);
        }
        catch (Exception x) {
        }
        return unit;
    }

    protected void addProvider(String simple_class_name, JSON configuration) throws Exception {
        AldeliaLog.i(TAG, "Initialization request for AdUnit: '%s'", simple_class_name);

        // For "Foo" this tries com.aldelia.plugin.FooUnit first, then com.aldelia.plugin.PluginFoo.
        String provider_class_name = "com.aldelia.plugin." + simple_class_name + "Unit";
        String provider_class_name2 = "com.aldelia.plugin.Plugin" + simple_class_name;

        AdUnit ad_unit = getClassByName(provider_class_name);
        if (ad_unit == null) {
            ad_unit = getClassByName(provider_class_name2);
        }

        if (ad_unit == null) {
            AldeliaLog.e(TAG, "AdUnit " + provider_class_name + " or " + provider_class_name2 + " does not exist or can't be created.");
            return;
        }

        // Registration happens before configure, so a unit whose configure throws stays in the map
        // and the list, and may remain the default.
        _ad_units_map.put(ad_unit.getId(), ad_unit);
        _ad_units.add(ad_unit);
        if (_defaultAdUnit == null) {
            _defaultAdUnit = ad_unit;
        }

        // Observing before configure lets results the unit reports during configure reach this
        // plugin.
        ad_unit.observe(this);
        ad_unit.configure(configuration);
    }

    protected void dumpAdUnitsInfo() {

        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reads the map on the main thread, after the post, not at the time of the call.
                if (_ad_units_map.size() > 0) {
                    AldeliaLog.i(TAG, "Registered AdUnits");
                    for (Map.Entry<String, AdUnit> adUnit : _ad_units_map.entrySet()) {
                        AldeliaLog.i(TAG, "   " + adUnit.getKey() + "  = " + adUnit.getValue().identify());
                    }
                } else {
                    AldeliaLog.e(TAG, "No Ad units registered.");
                }
            }
        });
    }

    @JNICallable
    public void playAd(final String adUnitId, final String zone_location_place, final Map<String, String> params) {
        // The lookup runs on the caller's thread; only the play call moves to the main thread.
        final AdUnit adUnit = _ad_units_map.get(adUnitId);
        if (adUnit == null) {
            AldeliaLog.e(TAG, "Request ad from unkown AdUnit: '" + adUnitId + "'");
            return;
        }

        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adUnit.play(zone_location_place, new JSON(params));
            }
        });
    }

    @JNICallable
    public void playAd(final String zone_location_place, final Map<String, String> params) {
        // The default is the first unit created, e.g. with units [Foo, Bar] where Foo can't be
        // constructed, Bar plays.
        if (_defaultAdUnit == null) {
            AldeliaLog.i(TAG, "PlayAd. There are no AdUnits registered.");
            return;
        }

        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _defaultAdUnit.play(zone_location_place, new JSON(params));
            }
        });
    }

    @JNICallable
    public void playAd() {
        if (_defaultAdUnit == null) {
            AldeliaLog.i(TAG, "PlayAd(default). There are no AdUnits registered.");
            return;
        }

        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _defaultAdUnit.play();
            }
        });
    }

    public void placement(String name) {
        // Unknown placement names are ignored without a log, unlike unknown unit ids.
        final Placement p = _placements.get(name);
        if(p != null) {
            AldeLia.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    p.playNextPlacementAdUnit();
                }
            });
        }
    }

    public void cacheControl(String ad_unit_id, final JSON opts) {
        // The try covers only the lookup and the post; exceptions from the unit's cacheControl
        // happen later on the main thread, outside it.
        try {
            final AdUnit adUnit = _ad_units_map.get(ad_unit_id);
            if (adUnit == null) {
                AldeliaLog.e(TAG, "Request cache control from unkown AdUnit: '" + ad_unit_id + "'");
                return;
            }

            AldeLia.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    adUnit.cacheControl(opts);
                }
            });
        }
        catch (Exception e) {
        }
    }

    public boolean isAvailable(String name) {
        Placement p = _placements.get(name);
        // Evaluated on the caller's thread; an unknown name reports false.
        return p != null ? p.isAvailable() : false;
    }

    public void hide(final String name) {
        // Like placement, an unknown name is silently ignored.
        final Placement p = _placements.get(name);
        if(p != null) {
            AldeLia.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    p.hide();
                }
            });
        }
    }

    public void hideAd(String adUnitId, final String zone_location_place) {
        final AdUnit adUnit = _ad_units_map.get(adUnitId);
        if (adUnit == null) {
            AldeliaLog.e(TAG, "hide ad from unkown AdUnit: '" + adUnitId + "'");
            return;
        }

        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adUnit.hide(zone_location_place);
            }
        });
    }

    @Override
    public void onPlayAdResult(final String adUnitIdentifier, final String zone_id, final AdActionType action, final Object extras) {
        AldeliaLog.d(TAG, "PluginAldeliaAds onAdAction: unit:'" + adUnitIdentifier + "'" + " zone:'" + zone_id + "'"
                + " action:'" + action.toString() + "'"
                + " extras:'" + (extras != null) + "'");

        // The trace is built and logged off the calling thread, so its order relative to the
        // native emit isn't fixed.
        AldeLia.executeInBackground(new Runnable() {
            @Override
            public void run() {
                AldeliaLog.trace(TAG, "AdUnitPlayAdResult", " {  \"action\":\"AdResult\", \"zone\"  :\"" + zone_id + "\", \"unit\"  :\"" + adUnitIdentifier + "\", \"action\":\"" + action.toString() + "\" }");
            }
        });

        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The action goes out as its ordinal, so native code depends on the declaration
                // order of AdActionType; reordering the enum changes the numbers received.
                NativeBridge.emit(TAG, new AdUnitEvent(adUnitIdentifier, zone_id, action.ordinal(), extras));
            }
        });
    }

    @Override
    public void onRewardResult(final String adUnitIdentifier, final String zoneID, final float reward_amount, final boolean reward_result) {
        AldeliaLog.d(TAG, "PluginAldeliaAds onRewardAction: unit:'" + adUnitIdentifier + "'" +
                " amount:'" + reward_amount + "'" +
                " succeed:'" + reward_result + "'" +
                " zoneID:'" + zoneID + "'"
        );

        AldeLia.executeInBackground(new Runnable() {
            @Override
            public void run() {
                AldeliaLog.trace(TAG, "AdUnitPlayRewardResult", " {  \"action\" :\"RewardResult\", \"unit\"   :\"" + adUnitIdentifier + "\", \"amount\" :" + reward_amount + ", \"succeed\":\"" + reward_result + "\", \"zoneID\" :\"" + zoneID + "\" } ");
            }
        });

        // Rewards take the same path as ad results, with the background trace and the GL-thread
        // emit, but under their own event name.
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Rewards go out on a separate event name, "AldeliaAds_Reward", rather than TAG.
                NativeBridge.emit(TAG + "_Reward", new AdUnitEventReward(adUnitIdentifier, zoneID, reward_amount, reward_result));
            }
        });
    }

    @Override
    public void onStart() {
        // Units receive lifecycle calls in load order, including ones whose configure failed.
        for (AdUnit adUnit : _ad_units) {
            adUnit.onStart();
        }
    }

    @Override
    public void onStop() {
        for (AdUnit adUnit : _ad_units) {
            adUnit.onStop();
        }
    }

    @Override
    public void onResume() {
        for (AdUnit adUnit : _ad_units) {
            adUnit.onResume();
        }
    }

    @Override
    public void onPause() {
        for (AdUnit adUnit : _ad_units) {
            adUnit.onPause();
        }
    }

    @Override
    public void onDestroy() {
        for (AdUnit adUnit : _ad_units) {
            adUnit.onDestroy();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean adOnBackPressed = false;
        for (AdUnit adUnit : _ad_units) {
            // The non-short-circuit |= lets every unit see the event even after one has handled
            // it; the result is true if any unit returned true.
            adOnBackPressed |= adUnit.onBackPressed();
        }
        return adOnBackPressed;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean adUnitOnActivityResult = false;
        for (AdUnit adUnit : _ad_units) {
            // Each unit is offered the result regardless of earlier ones, and the result is true
            // when at least one unit handled it.
            adUnitOnActivityResult |= adUnit.onActivityResult(requestCode, resultCode, data);
        }
        return adUnitOnActivityResult;
    }
}

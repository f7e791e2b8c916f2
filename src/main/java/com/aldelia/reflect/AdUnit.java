/*
 * Base for each ad network's unit. Subclasses supply identity, configuration, playing, hiding,
 * caching and per-zone availability, and report play and reward results through mObserver. The
 * lifecycle hooks match PluginListener's and do nothing by default; the two that report handling
 * return false.
 */
package com.aldelia.reflect;

import android.content.Context;
import android.content.Intent;

import com.aldelia.plugin.JSON;

/**
 * An ad network's unit. PluginAldeliaAds makes each by reflection with a Context, observes it and
 * configures it with its config block; results go to the observer.
 */
public abstract class AdUnit {

    protected final Context mContext;
    /**
     * Null until observe is called. Another call to observe replaces the earlier observer.
     */
    protected AdUnitObserver mObserver;

    public AdUnit(Context context) {
        mContext = context;
    }

    public abstract String getId();

    public abstract String identify();

    public void observe(AdUnitObserver observer) {
        mObserver = observer;
    }

    public abstract void configure(JSON config);

    public abstract void play(String zone, JSON params);

    public abstract void play();

    public abstract void hide(String zone);

    public abstract void cacheControl(JSON opts);

    public abstract boolean isAvailable(String zone);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

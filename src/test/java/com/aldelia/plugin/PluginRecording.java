/*
 * Ad unit for the "Recording" config entry. It inherits zone handling from StandInAdsUnit, appends
 * a word to calls for each lifecycle callback, and answers back presses with handlesBack and
 * activity results always with false.
 */
package com.aldelia.plugin;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A test ad unit, config name "Recording", made as PluginRecording: it records the lifecycle it gets. */
public class PluginRecording extends StandInAdsUnit {

    /**
     * Static, so it keeps the instance from an earlier initialize until the next constructor
     * replaces it.
     */
    static PluginRecording last;
    final List<String> calls = new ArrayList<String>();
    boolean handlesBack;

    public PluginRecording(Context context) {
        super(context);
        last = this;
    }

    @Override
    public String getId() {
        return "Recording";
    }

    @Override
    public void onStart() {
        calls.add("start");
    }

    @Override
    public void onStop() {
        calls.add("stop");
    }

    @Override
    public void onPause() {
        calls.add("pause");
    }

    @Override
    public void onResume() {
        calls.add("resume");
    }

    @Override
    public void onDestroy() {
        calls.add("destroy");
    }

    @Override
    public boolean onBackPressed() {
        calls.add("back");
        return handlesBack;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("result " + requestCode);
        return false;
    }
}

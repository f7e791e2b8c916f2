/*
 * Tests PluginAldeliaAds against StandInAdsUnit and PluginRecording, configured from CONFIG, and
 * turns what reached NativeSide into short strings compared in arrival order. The constructor
 * initialises the plug-in before each test, so each test starts with the enabled units and with
 * placements main and none.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.aldelia.example.NativeSide;
import com.aldelia.reflect.AdActionType;
import com.aldelia.reflect.AdUnitEvent;
import com.aldelia.reflect.AdUnitEventReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginAldeliaAdsTest {

    /**
     * Single-quoted JSON, which JSON.parse is relied on to accept. Off has enabled false, and
     * Flagged gives enabled as the string "yes", not a boolean; neither is enabled. Missing has no
     * entry at all. Placement main mixes zones a and b with the unknown unit Nope and zone x,
     * which StandInAds doesn't serve; none holds only zone x.
     */
    static final String CONFIG = "{'AldeliaAds': {'units': [['StandInAds', 'Recording', 'Off', 'Flagged', 'Missing']],"
            + " 'placements': [{'id': 'main', 'units': [{'unit': 'StandInAds', 'zone': 'a'}, {'unit': 'Nope', 'zone': 'a'},"
            + " {'unit': 'StandInAds', 'zone': 'x'}, {'unit': 'StandInAds', 'zone': 'b'}]},"
            + " {'id': 'none', 'units': [{'unit': 'StandInAds', 'zone': 'x'}]}]},"
            + " 'StandInAds': {'zones': ['a', 'b']}, 'Off': {'enabled': false}, 'Flagged': {'enabled': 'yes'}}";

    NativeSide nativeSide = new NativeSide(false);
    PluginAldeliaAds ads = new PluginAldeliaAds(Robolectric.buildActivity(Activity.class).get());

    public PluginAldeliaAdsTest() throws Exception {
        ads.initialize(JSON.parse(CONFIG));
    }

    /** What reached the native side: "zone ACTION" for an AldeliaAds event, "zone reward amount succeed" for a reward. */
    List<String> results() throws Exception {
        NativeSide.settle();
        List<String> results = new ArrayList<String>();
        for (Object e : nativeSide.events) {
            if (e instanceof AdUnitEvent) {
                assertEquals("StandInAds", ((AdUnitEvent) e).unit);
                // action is an ordinal into AdActionType, turned back into its name, such as
                // AD_STARTED.
                results.add(((AdUnitEvent) e).zone + " " + AdActionType.values()[((AdUnitEvent) e).action]);
            } else {
                // Any event that is not an AdUnitEvent is taken for a reward; any other type fails
                // this cast.
                AdUnitEventReward reward = (AdUnitEventReward) e;
                results.add(reward.zone + " reward " + reward.amount + " " + reward.succeed);
            }
        }
        return results;
    }

    @Test
    public void initialize_createsEnabledUnitsAndPlacementsOnce() throws Exception {
        JSON config = JSON.parse(CONFIG);
        assertTrue(ads.isEnabled("Recording", config));
        assertFalse(ads.isEnabled("Off", config));
        assertFalse(ads.isEnabled("Flagged", config));
        // Sorted, so the check doesn't depend on the order of getPlacements.
        assertEquals("[main, none]", ads.getPlacements().stream().sorted().toList().toString());
        // A second initialize leaves the placements as they were, so more is not added and the
        // count stays 2.
        ads.initialize(JSON.parse("{'AldeliaAds': {'units': [['StandInAds']], 'placements': [{'id': 'more', 'units': []}]}}"));
        assertEquals(2, ads.getPlacements().size());
    }

    @Test
    public void playAd_reportsActionsAndRewards() throws Exception {
        ads.playAd("StandInAds", "a", Map.of("reward", "5"));
        // Null params still play zone b, with no reward. playAd() plays the unit's first zone, a.
        // Zone zz gives LOAD_FAILED, and the unknown unit Nope gives nothing at all.
        ads.playAd("b", null);
        ads.playAd();
        ads.playAd("zz", null);
        ads.playAd("Nope", "a", null);
        assertEquals(List.of("a AD_STARTED", "a reward 5.0 true", "a AD_ENDED", "b AD_STARTED", "b AD_ENDED",
                "a AD_STARTED", "a AD_ENDED", "zz LOAD_FAILED"), results());
        // The reward is reported between start and end, so the second recorded name is
        // AldeliaAds_Reward.
        assertEquals(List.of("AldeliaAds", "AldeliaAds_Reward"), nativeSide.names.subList(0, 2));
    }

    @Test
    public void placement_playsItsAvailableEntriesInTurn() throws Exception {
        // main is available through its zone-a entry, none only holds zone x, and an unknown id is
        // not available.
        assertTrue(ads.isAvailable("main"));
        assertFalse(ads.isAvailable("none"));
        assertFalse(ads.isAvailable("unknown"));
        // Entries are a, Nope/a, x and b. Three plays give a, then b (Nope and x are skipped),
        // then a again as the turn wraps round.
        ads.placement("main");
        ads.placement("main");
        ads.placement("main");
        ads.hide("main");
        // none has nothing playable, and an unknown placement gives nothing, so only the single
        // cancel for a follows.
        ads.placement("none");
        ads.placement("unknown");
        ads.hide("unknown");
        assertEquals(List.of("a AD_STARTED", "a AD_ENDED", "b AD_STARTED", "b AD_ENDED", "a AD_STARTED", "a AD_ENDED",
                "a AD_CANCELED"), results());
    }

    @Test
    public void hideAdAndCacheControl_reachTheUnit() throws Exception {
        ads.hideAd("StandInAds", "b");
        ads.cacheControl("StandInAds", JSON.parse("{'zone': 'a'}"));
        // q is not a served zone, so it answers LOAD_FAILED. Calls naming the unknown unit Nope
        // produce no event.
        ads.cacheControl("StandInAds", JSON.parse("{'zone': 'q'}"));
        ads.hideAd("Nope", "a");
        ads.cacheControl("Nope", JSON.parse("{'zone': 'a'}"));
        assertEquals(List.of("b AD_CANCELED", "a LOADED", "q LOAD_FAILED"), results());
    }

    @Test
    public void lifecycle_reachesEveryUnitThroughAldeLia() {
        // The PluginRecording constructor sets last while initialize creates the Recording unit.
        PluginRecording unit = PluginRecording.last;
        AldeLia.onStart();
        AldeLia.onResume();
        AldeLia.onPause();
        AldeLia.onStop();
        AldeLia.onDestroy();
        // The back press reaches the unit both times, as the two "back" entries show, and AldeLia
        // returns the unit's answer.
        assertFalse(AldeLia.onBackPressed());
        unit.handlesBack = true;
        assertTrue(AldeLia.onBackPressed());
        AldeLia.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(List.of("start", "resume", "pause", "stop", "destroy", "back", "back", "result 7"), unit.calls);
    }
}

/*
 * A Robolectric test that drives the library the way a game would. It reads a JSON config, builds
 * the game activity and binds a PlayStoreStandIn for the billing service. It then runs, in turn,
 * the ads, a purchase and its screen answer, a restore, and push callbacks. NativeSide.settle is
 * called after each group of calls. The config must hold ads, products, store and iap sections; a
 * missing one throws JSONException and fails the test.
 */
package com.aldelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldelia.plugin.AldeLia;
import com.aldelia.plugin.AldeLiaIAPGooglePlay;
import com.aldelia.plugin.AldeLiaOneSignalListener;
import com.aldelia.plugin.JSON;
import com.aldelia.plugin.PluginAldeliaAds;
import com.android.vending.billing.PlayStoreStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the game's part with Robolectric as the Android host, and prints what reaches the native
 * side. Run: mvn -q test -Dtest=HostExample [-Dconfig=path/to/config.json]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * A path relative to the working directory, so the test must run from the project root.
     */
    static final String DEFAULT_CONFIG = "src/test/java/com/aldelia/example/example-config.json";

    /** The game's activity: hands its lifecycle and activity results to AldeLia. */
    public static class GameActivity extends Activity {
        @Override
        protected void onStart() {
            super.onStart();
            AldeLia.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            AldeLia.onResume();
        }

        @Override
        protected void onPause() {
            // Going down, plug-ins are told before super runs; coming up, in onStart and onResume,
            // they are told after it.
            AldeLia.onPause();
            super.onPause();
        }

        @Override
        protected void onStop() {
            AldeLia.onStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            AldeLia.onDestroy();
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every result goes to the plug-ins after the framework has handled it. Each plug-in
            // picks out its own by request code.
            AldeLia.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static JSONObject readConfig() throws Exception {
        // -Dconfig overrides the file; an absent or empty property falls back to DEFAULT_CONFIG.
        String path = System.getProperty("config", "");
        // The file is read as UTF-8. Malformed JSON throws and fails the test.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path.isEmpty() ? DEFAULT_CONFIG : path)), "UTF-8"));
    }

    /** The device: a connected network, and the Play Store stand-in bound with the config's catalogue. */
    public static PlayStoreStandIn device(Context context, JSONObject config) throws JSONException {
        // Makes the connectivity service report an active, connected Wi-Fi network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PlayStoreStandIn store = new PlayStoreStandIn(context);
        // Each store entry must have a productId. The entry's whole JSON text is registered as
        // that product's record.
        JSONArray catalogue = config.getJSONArray("store");
        for (int i = 0; i < catalogue.length(); ++i) {
            store.addProduct(catalogue.getJSONObject(i).getString("productId"), catalogue.getJSONObject(i).toString());
        }
        // Any bind with the billing intent, built exactly as IabHelper.startSetup builds it, now
        // connects to the store. Both the action and the package must match for the shadow to
        // route the bind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** The store's purchase screen answers, and the game's activity delivers the result. */
    public static void answerPurchaseScreen(Activity activity, PlayStoreStandIn store) {
        // Delivers the store's screen result with the request code of the last intent sender the
        // activity started, so IabHelper's request-code check matches it.
        ActivityResult screen = store.purchaseScreenResult();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                screen.getResultCode(), screen.getResultData());
    }

    /** The info that initIAP takes: the key and the items, as text. */
    public static Map<String, String> iapInfo(JSONObject config) throws JSONException {
        Map<String, String> info = new HashMap<String, String>();
        // key and items are both required. items is passed on as JSON text, not as an object.
        info.put("key", config.getJSONObject("iap").getString("key"));
        info.put("items", config.getJSONObject("iap").getJSONObject("items").toString());
        return info;
    }

    @Test
    public void run() throws Exception {
        JSONObject config = readConfig();
        new NativeSide(true);
        // setup() takes the activity through create, start and resume, so AldeLia.onStart and
        // onResume have already run before any plug-in is built.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Activity activity = game.get();
        // The device is prepared before initIAP, whose billing bind needs the shadow route already
        // in place.
        PlayStoreStandIn store = device(activity, config);

        PluginAldeliaAds ads = new PluginAldeliaAds(activity);
        ads.initialize(JSON.parse(config.getJSONObject("ads").toString()));
        System.out.println("placements " + ads.getPlacements());
        for (String placement : ads.getPlacements()) {
            ads.placement(placement);
        }
        ads.playAd();
        NativeSide.settle();

        AldeLiaIAPGooglePlay iap = new AldeLiaIAPGooglePlay(activity);
        String products = config.getString("products");
        // products is a comma-separated list; the first entry is bought below with type 0.
        iap.initIAP(iapInfo(config), products);
        NativeSide.settle();
        iap.purchase(products.split(",")[0], 0);
        NativeSide.settle();
        // The answer reaches the library through GameActivity.onActivityResult, the same path as
        // on a device.
        answerPurchaseScreen(activity, store);
        iap.restorePurchase();
        NativeSide.settle();

        AldeLiaOneSignalListener push = new AldeLiaOneSignalListener();
        // The notification arrives as JSON text with a title and a body.
        push.onNotificationReceived("{\"title\":\"Daily bonus\",\"body\":\"Your coins are waiting\"}");
        push.onIdsAvailable("user-1", "push-token-1");
        NativeSide.settle();
        // Winds the activity down in order, so every registered plug-in receives onPause, onStop
        // and onDestroy through GameActivity.
        game.pause().stop().destroy();
    }
}

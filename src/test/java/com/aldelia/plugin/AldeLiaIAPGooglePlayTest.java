/*
 * Tests AldeLiaIAPGooglePlay inside a Robolectric game activity against the PlayStoreStandIn
 * store, reading every outcome from what NativeSide recorded. Each test calls start to bind the
 * store (or not) and to pre-own SKUs. It then calls the plug-in and settles before asserting.
 * onPayResult always carries five items: a code, then the SKU or a message, the purchase JSON, the
 * signature and the orderId. The codes seen are 0 success, 1 failure, 2 cancel, 3 restored and 5
 * needs verification.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.aldelia.example.HostExample;
import com.aldelia.example.NativeSide;
import com.aldelia.plugin.util.iap.IabResult;
import com.aldelia.plugin.util.iap.Purchase;
import com.android.vending.billing.PlayStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AldeLiaIAPGooglePlayTest {

    static final String COINS = "com.example.coins", NOADS = "com.example.noads";

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity, receiver
     * and plug-in. setup() drives the activity through create, start and resume.
     */
    ActivityController<HostExample.GameActivity> game = Robolectric.buildActivity(HostExample.GameActivity.class).setup();
    Activity activity = game.get();
    NativeSide nativeSide = new NativeSide(false);
    AldeLiaIAPGooglePlay iap = new AldeLiaIAPGooglePlay(activity);

    @After
    public void tearDown() {
        // Skips a second destroy for tests that already destroyed the game themselves.
        if (!activity.isDestroyed()) {
            game.destroy();
        }
    }

    /** The store bound, owning each SKU given; then the plug-in starts. */
    PlayStoreStandIn start(boolean bound, String... owned) throws Exception {
        JSONObject config = HostExample.readConfig();
        // With bound false the store is null, so owned must then be empty or the loop throws
        // NullPointerException.
        PlayStoreStandIn store = bound ? HostExample.device(activity, config) : null;
        for (String sku : owned) {
            store.setPaid(true);
            store.getBuyIntent(3, "", sku, "inapp", "");
            store.purchaseScreenResult();
            store.setPaid(false);
        }
        iap.initIAP(HostExample.iapInfo(config), config.getString("products"));
        // Settling here makes onInitialized and the first onRequestResult recorded before a test
        // reads them.
        NativeSide.settle();
        return store;
    }

    void purchase(PlayStoreStandIn store, String sku) throws Exception {
        iap.purchase(sku, 1);
        NativeSide.settle();
        // The settles on both sides let the queued purchase run before the screen is answered, and
        // let the answer's callback arrive before the test asserts.
        HostExample.answerPurchaseScreen(activity, store);
        NativeSide.settle();
    }

    void assertEveryCallFails(String message) throws Exception {
        iap.requestProducts();
        iap.purchase(COINS, 0);
        iap.restorePurchase();
        NativeSide.settle();
        // All three calls fail with the same message. onRequestResult and onPayResult give code 1
        // and empty strings, while onRestoreComplete gives false.
        assertArrayEquals(new Object[] {1, message, ""}, nativeSide.last("IAP.onRequestResult"));
        assertArrayEquals(new Object[] {1, message, "", "", ""}, nativeSide.last("IAP.onPayResult"));
        assertArrayEquals(new Object[] {false, message}, nativeSide.last("IAP.onRestoreComplete"));
    }

    @Test
    public void initIAP_setsUpBillingAndRequestsProducts() throws Exception {
        start(true);
        assertArrayEquals(new Object[] {true}, nativeSide.last("IAP.onInitialized"));
        Object[] products = nativeSide.last("IAP.onRequestResult");
        assertEquals(0, products[0]);
        // products[2] is a JSON array string; its first entry is compared as exact text, so the
        // key order matters.
        assertEquals("{\"id\":\"com.example.coins\",\"title\":\"100 coins\",\"desc\":\"A bag of coins\",\"price\":\"$0.99\","
                + "\"currencyCode\":\"USD\",\"priceValue\":0.99}", new JSONArray((String) products[2]).getString(0));
    }

    @Test
    public void withoutPlayStore_notInitializedAndEveryCallFails() throws Exception {
        start(false);
        assertArrayEquals(new Object[] {false}, nativeSide.last("IAP.onInitialized"));
        assertEveryCallFails("Google Play IAB hasn't been initilized.");
    }

    @Test
    public void offline_everyCallFails() throws Exception {
        start(true);
        // The network is dropped after a successful start, so this checks that every later call
        // fails on its own with "Network Unreachable".
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEveryCallFails("Network Unreachable");
    }

    @Test
    public void purchase_unpaidCancelledUnverifiedFailsAndDestroyUnregisters() throws Exception {
        PlayStoreStandIn store = start(true);
        purchase(store, NOADS);
        assertArrayEquals(new Object[] {2, "User canceled.", "", "", ""}, nativeSide.last("IAP.onPayResult"));
        store.setPaid(true);
        // Once paid, the store owns NOADS, but its signature never verifies, so the plug-in
        // reports code 1. Only the code and message are compared.
        purchase(store, NOADS);
        assertEquals(List.of(1, "Signature verification failed for sku " + NOADS),
                List.of(nativeSide.last("IAP.onPayResult")).subList(0, 2));

        game.pause().stop().destroy();
        // After the full pause, stop and destroy, AldeLia no longer handles RC_REQUEST, so
        // onActivityResult returns false.
        assertFalse(AldeLia.onActivityResult(AldeLiaIAPGooglePlay.RC_REQUEST, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void purchase_alreadyOwnedConsumableIsConsumed() throws Exception {
        PlayStoreStandIn store = start(true, COINS);
        // COINS is already owned, so the store would refuse a new buy intent with 7. The plug-in
        // is expected to consume the owned COINS and report code 0 with the SKU.
        iap.purchase(COINS, 0);
        NativeSide.settle();
        assertFalse(store.owns(COINS));
        assertEquals(List.of(0, COINS), List.of(nativeSide.last("IAP.onPayResult")).subList(0, 2));
    }

    /** Behind the signature check: the purchase listener gets a success and a purchase the store owns. */
    @Test
    public void purchase_verifiedConsumableIsConsumedAndNonConsumableKept() throws Exception {
        PlayStoreStandIn store = start(true);
        store.setPaid(true);
        for (String sku : new String[] {COINS, NOADS}) {
            // The second argument is 0 for the consumable COINS and 1 for NOADS. Afterward the
            // store keeps only NOADS.
            iap.purchase(sku, sku.equals(COINS) ? 0 : 1);
            NativeSide.settle();
            String json = store.purchaseScreenResult().getResultData().getStringExtra("INAPP_PURCHASE_DATA");
            Purchase purchase = new Purchase(json, "signature");
            // flagEndAsync clears the helper's in-progress flag left by the launched purchase, so
            // later helper calls are accepted. The listener is then called directly with the
            // store's purchase JSON and a made-up signature, which skips the failing verification.
            iap.mHelper.flagEndAsync();
            iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            NativeSide.settle();
            assertArrayEquals(new Object[] {0, sku, json, "signature", purchase.getOrderId()}, nativeSide.last("IAP.onPayResult"));
        }
        assertFalse(store.owns(COINS));
        assertTrue(store.owns(NOADS));
    }

    @Test
    public void restorePurchase_reportsEachOwnedPurchase() throws Exception {
        start(true, COINS, NOADS);
        iap.restorePurchase();
        NativeSide.settle();
        List<Object[]> restored = nativeSide.values("IAP.onPayResult");
        // Restored purchases arrive with code 3, in the order the store's insertion-ordered map
        // holds them, so COINS comes before NOADS.
        assertEquals(List.of(3, COINS), List.of(restored.get(0)).subList(0, 2));
        assertEquals(List.of(3, NOADS), List.of(restored.get(1)).subList(0, 2));
        assertArrayEquals(new Object[] {true, ""}, nativeSide.last("IAP.onRestoreComplete"));
    }

    @Test
    public void manualConsumption_byProductAndByOrderId() throws Exception {
        PlayStoreStandIn store = start(true, COINS, NOADS);
        // With auto-consume off, consumeProduct still consumes COINS by its SKU.
        iap.setAutoConsume(false);
        iap.consumeProduct(COINS);
        NativeSide.settle();
        assertFalse(store.owns(COINS));
        assertEquals(COINS, nativeSide.last("IAP.onPayResult")[1]);

        iap.setAutoConsume(true);
        // COINS is gone by now, so the first remaining purchase is NOADS, which is consumed by its
        // orderId.
        iap.consumePurchase(iap.getPurchases().get(0).getOrderId());
        NativeSide.settle();
        assertFalse(store.owns(NOADS));
        assertEquals(NOADS, nativeSide.last("IAP.onPayResult")[1]);
    }

    @Test
    public void userSideVerification_putsReceiptsIntoProducts() throws Exception {
        start(true, COINS);
        iap.enableUserSideVerification(true);
        iap.requestProducts();
        NativeSide.settle();
        JSONObject coins = new JSONArray((String) nativeSide.last("IAP.onRequestResult")[2]).getJSONObject(0);
        Purchase owned = iap.getPurchases().get(0);
        // With user-side verification on, each owned product's entry gains the orderId, the
        // purchase JSON as a parsed receipt object, and the signature as cipheredReceiptInfo.
        assertEquals(owned.getOrderId(), coins.getString("orderId"));
        assertEquals(owned.getOriginalJson(), coins.getJSONObject("receipt").toString());
        assertEquals(owned.getSignature(), coins.getString("cipheredReceiptInfo"));

        iap.notifyPurchaseNeedsVerification(owned);
        NativeSide.settle();
        // Code 5 hands the whole product entry, receipt included, to the native side to verify.
        assertArrayEquals(new Object[] {5, coins.toString(), "", "", ""}, nativeSide.last("IAP.onPayResult"));
    }
}

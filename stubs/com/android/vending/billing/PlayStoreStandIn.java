/*
 * Stand-in for the Play Store's billing service (a store is not rebuilt): a local binder with a
 * catalogue that its caller fills and the purchases it owns. Its purchase screen answers unpaid (a
 * cancel) unless a test's own call has set it paid; its signatures never verify.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    static final String UNSIGNED = "dW5zaWduZWQ=";

    private final Context mContext;
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private boolean mPaid = false;
    private String mScreenSku;
    private int mCounter = 0;

    public PlayStoreStandIn(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String sku, String skuDetailsJson) {
        mCatalogue.put(sku, skuDetailsJson);
    }

    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    public synchronized boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    /** The answer of the last buy intent's screen: a cancel, or when paid, RESULT_OK with a purchase now owned. */
    public synchronized ActivityResult purchaseScreenResult() {
        String sku = mScreenSku;
        mScreenSku = null;
        if (!mPaid || sku == null) {
            return new ActivityResult(Activity.RESULT_CANCELED, null);
        }
        Map<String, Object> purchase = new LinkedHashMap<String, Object>();
        // The purchase JSON holds only these four fields. The Play service also sends packageName,
        // purchaseState and developerPayload, and the payload given to getBuyIntent is dropped
        // here.
        purchase.put("orderId", "GPA.STANDIN-" + ++mCounter);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseToken", "token-" + mCounter);
        String json = new JSONObject(purchase).toString();
        mOwned.put(sku, json);
        mTokens.put("token-" + mCounter, sku);
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", UNSIGNED));
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // The type is ignored, so any catalogued SKU is answered.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** 7 for an owned item, 4 for one not in the catalogue. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        if (mOwned.containsKey(sku) || !mCatalogue.containsKey(sku)) {
            return response(mOwned.containsKey(sku) ? 7 : 4);
        }
        mScreenSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(0);
        // No INAPP_PURCHASE_ITEM_LIST or continuation token is put here, and type and
        // continuationToken are ignored. The Play service returns the SKU list too and answers by
        // type.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(mOwned.size(), UNSIGNED)));
        return answer;
    }

    /** 8 when no owned purchase has that token. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = mTokens.remove(purchaseToken);
        return sku != null && mOwned.remove(sku) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}

/*
 * Talks to the in-app billing service through its binder. startSetup binds the service and must
 * finish before any other call, because every later call goes through mService. Only one async
 * operation may run at a time: flagStartAsync claims the slot, and finish or flagEndAsync frees
 * it. Inventory queries and consumes run on AldeLia's background thread and deliver their results
 * on the main thread. A purchase runs as the store's activity and comes back through
 * handleActivityResult, so the host must forward its activity results here.
 */
package com.aldelia.plugin.util.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.aldelia.plugin.AldeLia;
import com.aldelia.plugin.AldeliaLog;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A client of Google Play's in-app billing service, version 3. One async operation at a time;
 * results reach their listener on the main thread.
 */
public class IabHelper {

    /**
     * Codes 0 and up come from the billing service. The negative IABHELPER codes are made here for
     * local failures. IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which the service's bundles and result intents carry their response code.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String TAG = "IabHelper";
    /**
     * API version passed as the first argument of every service call.
     */
    private static final int API = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Set when the binder connects and cleared when it disconnects.
     */
    private IInAppBillingService mService;
    private boolean mDebugLog, mSetupDone, mUserSideVerification;
    /**
     * Name of the async operation in progress, or null when none is running. Read and written only
     * under this object's monitor.
     */
    private String mAsyncOperation;
    /**
     * Request code of the pending purchase. handleActivityResult ignores results that carry any
     * other code.
     */
    private int mRequestCode;
    /**
     * Listener of the pending purchase, set just before the purchase screen starts.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper holds no activity. bindService runs on it
        // too.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void enableUserSideVerification(boolean enable) {
        mUserSideVerification = enable;
    }

    public boolean isUserSideVerificationEnabled() {
        return mUserSideVerification;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Binds the billing service; setup succeeds only when it connects and supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the remote binder in a service proxy. A null binder gives a
                // null proxy, which the check below covers.
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays BILLING_UNAVAILABLE when no proxy was made, so setup fails.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    // A failed remote call is reported as IABHELPER_REMOTE_EXCEPTION, which also
                    // fails setup.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only code 0 marks setup done; for example, 3 from isBillingSupported leaves
                // mSetupDone false even though mService is set.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing setup, response " + response);
                // ServiceConnection callbacks arrive on the main thread, so the listener runs
                // there.
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Billing v3 is not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Drops the proxy but keeps the binding. With BIND_AUTO_CREATE the system may
                // connect again, and onServiceConnected then reruns the setup check and calls the
                // listener again.
                mService = null;
            }
        };
        // The explicit package means only the Play Store app can answer the bind; recent Android
        // releases reject implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // false means nothing was bound and no connection callback will come, so the failure is
        // reported at once, on the caller's thread.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
        }
    }

    /** The purchases that the service says are owned. */
    public List<Purchase> getAllPurchases() throws Exception {
        // check throws unless the bundle's code is 0. The null continuation token asks for the
        // first page of owned items.
        Bundle owned = check(mService.getPurchases(API, mContext.getPackageName(), ITEM_TYPE_INAPP, null));
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        List<Purchase> purchases = new ArrayList<Purchase>();
        // The two lists are read side by side: the signature at index i belongs to the purchase
        // data at index i.
        for (int i = 0; i < data.size(); ++i) {
            purchases.add(new Purchase(data.get(i), signatures.get(i)));
        }
        return purchases;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // If another operation is running, this throws IllegalStateException on the caller's
        // thread before any work is queued.
        flagStartAsync("refresh inventory");
        AldeLia.executeInBackground(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // A copy of the caller's SKUs in their order, so owned SKUs can be added
                    // without duplicates and the caller's list is left alone. A null moreSkus
                    // throws here, and the query reports it as a failure.
                    Set<String> skus = new LinkedHashSet<String>(moreSkus);
                    for (Purchase p : getAllPurchases()) {
                        inv.addPurchase(p);
                        skus.add(p.getSku());
                    }
                    // Details are requested for every owned SKU as well as the ones passed in; for
                    // example, moreSkus [a, b] with b and c owned queries a, b and c.
                    if (querySkuDetails) {
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                        Bundle details = check(mService.getSkuDetails(API, mContext.getPackageName(), ITEM_TYPE_INAPP, query));
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            inv.addSkuDetails(new SkuDetails(json));
                        }
                    }
                } catch (Exception e) {
                    // The inventory keeps whatever was added before the error, and the listener
                    // receives it together with the failure result.
                    result = failure(e, IABHELPER_BAD_RESPONSE, "Error refreshing inventory:");
                }
                final IabResult r = result;
                // finish frees the slot on the background thread before the listener runs, so the
                // listener may start the next operation.
                finish(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        AldeLia.executeInBackground(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The service's code becomes the result code, so any nonzero code reaches the
                    // listener as a failure.
                    int response = mService.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consumption of " + purchase.getSku() + ", response " + response);
                } catch (Exception e) {
                    result = failure(e, IABHELPER_BAD_RESPONSE, "Error consuming " + purchase.getSku());
                }
                final IabResult r = result;
                finish(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        });
    }

    /** Starts the store's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Unlike the other operations, this one runs on the caller's thread. The slot stays taken
        // until handleActivityResult or one of the failure paths below frees it.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = mService.getBuyIntent(API, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buy);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Recorded before the screen starts, because handleActivityResult needs both the
                // request code to match and the listener to call.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Zero flags and an empty fill-in intent send the pending intent exactly as the
                // store built it.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item, response " + response);
        } catch (Exception e) {
            failure = failure(e, IABHELPER_SEND_INTENT_FAILED, "Failed to send intent:");
        }
        // Every failure path frees the slot and reports at once, with a null purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** False for another's request code; a new purchase succeeds only when its signature verifies. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code leaves the pending purchase and the slot untouched.
        if (requestCode != mRequestCode) {
            return false;
        }
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        int response = getResponseCode(data == null ? null : data.getExtras());
        // Checks run in order: the user's cancel, any other non-OK result code, then the service's
        // code. Purchase data are parsed only when all three pass.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item, response " + response);
        } else {
            try {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // Built before verifying, so the failure message can name the SKU. Missing or
                // malformed data throw here and end as IABHELPER_BAD_RESPONSE.
                purchase = new Purchase(purchaseData, signature);
                result = verify(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
            }
        }
        logDebug(result.toString());
        // The listener receives a purchase only on success, so a purchase that fails verification
        // is never handed out.
        mPurchaseListener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /** Checks the SHA1withRSA signature against the base64 X.509 public key. */
    private boolean verify(String signedData, String signature) {
        try {
            // A fresh Signature each call, so no verification state is shared between calls.
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded from base64 into an X.509 SubjectPublicKeyInfo encoding of an RSA
            // public key.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signed bytes are the purchase JSON in UTF-8, exactly as received. Any
            // reformatting of the text would fail the match.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            AldeliaLog.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private synchronized void flagStartAsync(String operation) {
        // A second start while one operation runs throws and leaves the first operation's name in
        // place.
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    /**
     * Clears the slot unconditionally, whatever is running. A second call changes nothing.
     */
    public synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void finish(IabResult result, Runnable deliver) {
        logDebug(result.toString());
        flagEndAsync();
        // Delivery is posted, so the listener runs on the main thread after the background task
        // returns.
        AldeLia.runOnMainThread(deliver);
    }

    private static IabResult failure(Exception e, int otherResponse, String message) {
        // A RemoteException keeps its own code, and any other exception gets the caller's code;
        // for example, a JSONException while consuming becomes IABHELPER_BAD_RESPONSE.
        return new IabResult(e instanceof RemoteException ? IABHELPER_REMOTE_EXCEPTION : otherResponse, message + " " + e);
    }

    private static Bundle check(Bundle answer) {
        int response = getResponseCode(answer);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // The async operations catch this exception and report it as IABHELPER_BAD_RESPONSE
            // with this text. getAllPurchases passes it on to its caller.
            throw new IllegalStateException("The billing service answered " + response);
        }
        return answer;
    }

    private static int getResponseCode(Bundle bundle) {
        // The code is read as any Number, so both an Integer and a Long work.
        Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // A missing code, or one that isn't a number, counts as OK; for example, a null bundle
        // gives 0.
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private void logDebug(String msg) {
        // Debug messages are dropped unless enableDebugLogging(true) was called. The error in
        // verify always logs.
        if (mDebugLog) {
            AldeliaLog.d(TAG, msg);
        }
    }
}

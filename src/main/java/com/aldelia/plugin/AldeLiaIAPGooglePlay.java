/*
 * Connects Google Play in-app billing, through IabHelper, to the IAPWrapper result callbacks.
 * initIAP reads the item definitions into mItems and then, on the main thread, initWithKey builds
 * the helper and starts setup; a successful setup sets mInit and queries the inventory, which is
 * reported as a JSON product list and cached in mInventory. purchase records the current product
 * and type and launches the purchase flow, whose outcome comes back through onActivityResult into
 * mPurchaseFinishedListener. Consumables are consumed before success is reported, while
 * non-consumables report at once. Every terminal purchase result clears the current-item state.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldelia.plugin.util.iap.IabHelper;
import com.aldelia.plugin.util.iap.IabResult;
import com.aldelia.plugin.util.iap.Inventory;
import com.aldelia.plugin.util.iap.Purchase;
import com.aldelia.plugin.util.iap.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AldeLiaIAPGooglePlay implements InterfaceIAP, PluginListener {

	public static final String TAG = "IAP";
	/**
	 * Only read in initWithKey, where it switches on the helper's debug logging.
	 */
	static boolean bDebug = false;
	/**
	 * Key in the initIAP info map that holds the app's base64 public key.
	 */
	static final String GOOGLE_APP_KEY = "key";

	private static final String ERR_NETWORK = "Network Unreachable";
	private static final String ERR_INIT = "Google Play IAB hasn't been initilized.";

	/**
	 * Item type codes kept in IapItem.type and compared with the type argument that purchase
	 * receives.
	 */
	private static final int CONSUMABLE     = 0;
	private static final int NON_CONSUMABLE = 1;
	
	/**
	 * Billing response code that the purchase listener treats as an already-owned product and, for
	 * consumables, recovers from by consuming the owned purchase.
	 */
	private final static int IAP_ALREADY_OWNED = 7;

	/**
	 * Becomes true only in the successful setup callback, and gates requestProducts, purchase and
	 * restorePurchase.
	 */
	private boolean mInit = false;
	private boolean mInitStoreOnce = false;
	/**
	 * When false, consumeProductIf consumes only if it is called with force set, as consumeProduct
	 * does.
	 */
	private boolean mAutoConsume = true;

	/**
	 * The product id and type of the purchase in flight, set by purchase() and reset to "" and
	 * CONSUMABLE by every onPurchase* callback.
	 */
	private String mCurrItem = "";
	private int mCurrItemType  = CONSUMABLE;
	/**
	 * The comma-separated SKU list given to initIAP and split by requestProducts.
	 */
	private String _productList;

	/**
	 * Static and overwritten by each constructor call, so results are always reported with the
	 * most recently constructed instance as the adapter.
	 */
	static InterfaceIAP mAdapter;
	/**
	 * Keyed by productId, so a duplicate id in the config replaces the earlier entry.
	 */
	private Map<String, IapItem> mItems = new HashMap<String, IapItem>();

	public AldeLiaIAPGooglePlay(Context context) {
		mContext = context;
		AldeLiaIAPGooglePlay.mAdapter = this;
	}

	private Context getContext() {
		return mContext;
	}

	private Activity getActivity() {
		// The cast requires the context to be an Activity, and launchPurchaseFlow needs that.
		return (Activity)mContext;
	}

	
	/**
	 * Only flips a flag and logs; no store work is done here.
	 */
	public void initStore(String jsonString) {
		
		if (!mInitStoreOnce) {
			mInitStoreOnce = true;
			AldeliaLog.i(TAG, "init Google store");
		} else {
			AldeliaLog.i(TAG, "init Google store again, skip");
		}

	}

	public void initArchievement(String jsonString) {
		AldeliaLog.i(TAG, "init Google archievement");

	}

	public void initLeaderboard(String jsonString) {
		AldeliaLog.i(TAG, "init Google leaderboard");

	}

	/**
	 * Each name in the "items" JSON maps to an object with an "id" and an optional "type". For
	 * example, {"gold":{"id":"p1"},"vip":{"id":"p2","type":"non-consumable"}} gives p1 as
	 * CONSUMABLE and p2 as NON_CONSUMABLE. A JSONException stops the parsing of the remaining
	 * items, but helper setup still goes ahead.
	 */
	@Override
	public void initIAP(Map<String,String> info, String productsStringDef) {
		AldeliaLog.i(TAG, "init Google IAP ");
		// Returning here means onInitialized is never called for this attempt.
		if (info == null) {
			AldeliaLog.e(TAG, "Google IAP with null config info.");
			return;
		}

		_productList = productsStringDef;
		try {
			JSONObject item_data = new JSONObject(info.get("items"));
			for (int i = 0; i < item_data.names().length(); ++i) {
				IapItem item = new IapItem();
				item.name = item_data.names().getString(i);
				JSONObject obj = item_data.getJSONObject(item.name);
				item.productId = obj.getString("id");

		        if (obj.has("type")) {
		        	// Any type string that starts with "non" counts as non-consumable, and every
		        	// other value counts as consumable.
		        	if (obj.getString("type").startsWith("non")) {
		        		item.type = NON_CONSUMABLE;
		        	} else {
		        		item.type = CONSUMABLE;
		        	}
		        } else {
		        	item.type = CONSUMABLE;
		        }

				mItems.put(item.productId, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {

            // The key is read on the calling thread and captured by the runnable, so initWithKey
            // itself runs on the main thread.
            String appKey = info.get(GOOGLE_APP_KEY);
            AldeLia.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    initWithKey(appKey);
                }
            });
		} catch (Exception e) {
			AldeliaLog.e(TAG, "Invalid Google IAB Key", e);
		}
	}
	
    /**
     * Request code passed to launchPurchaseFlow, which handleActivityResult uses to recognise the
     * purchase result.
     */
    static final int RC_REQUEST = 10001;

    /**
     * Replaces any existing helper and registers this object for activity callbacks, so that
     * onActivityResult can reach the helper. Each path reports onInitialized exactly once, and
     * only a successful setup goes on to requestProducts.
     */
    public void initWithKey(String base64EncodedPublicKey)
    {
        mHelper = new IabHelper(getContext(), base64EncodedPublicKey);

        // enable debug logging
        if (bDebug)
            mHelper.enableDebugLogging(bDebug);
        
        // listen to the activity lifecycle
        AldeLia.addListener(this);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        AldeliaLog.d(TAG, "Starting setup.");
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    AldeliaLog.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        AldeliaLog.d(TAG, "Problem setting up in-app billing: " + result);
                        onInitialized(false);
                        return;
                    }

                    // IAB is set up, query the products
                    mInit = true;
                    AldeliaLog.d(TAG, "Setup successful. Querying inventory.");
                    onInitialized(true);
                    requestProducts();
                }
            });
        } catch (Exception e) {
        	// A synchronous failure from startSetup is reported the same way as a failed
        	// asynchronous setup.
        	mInit = false;
            AldeliaLog.e(TAG, "initWithKey fail, maybe google play service not installed!", e);
            onInitialized(false);
        }
    }
    
    IabHelper mHelper;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AldeliaLog.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                AldeliaLog.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            AldeliaLog.d(TAG, "Query inventory was successful.");
            
            List<SkuDetails> skuList = inventory.getSkuList();
            JSONArray list = new JSONArray();
            for (SkuDetails sku : skuList) {
            	list.put(productToJson(sku, inventory.getPurchase(sku.getSku())));
            }
            onRequestResult(0, "Product request successful.", list.toString());

            // mInventory stays null until the first successful query, and consumeProduct,
            // consumePurchase and the already-owned path all read from it.
            mInventory = inventory;
        }
    };

    private Inventory mInventory;
    
    // Callback when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
            	if (result.getResponse() == IAP_ALREADY_OWNED) {
                	IapItem item = mItems.get(mCurrItem);
                	// Only consumables are recovered here: the owned purchase is consumed and the
                	// consume listener reports the success. An already-owned non-consumable falls
                	// through and is reported as a failure.
                	if (item.type == CONSUMABLE) {
                		Purchase p = mInventory.getPurchase(item.productId);
        				consumeProductIf(p, mConsumeFinishedListener, false);
        				return ;
        			}
            	}
                AldeliaLog.e(TAG, "Error purchasing: " + result);
                // 1: user canceled
                if (1 == result.getResponse()
                		|| IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()
                		) {
                	onPurchaseCancel(result.getMessage());
                } else {
                	onPurchaseFail(result.getMessage());
                }
                return;
            }

            AldeliaLog.d(TAG, "Success!");
            // The path is chosen by the type argument that purchase() received, not by the type
            // stored in mItems.
            if (mCurrItemType == NON_CONSUMABLE) {
                onPurchaseSuccess(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId());
            } else {
            	// Success for a consumable waits for the consume callback. With auto-consume off,
            	// nothing is reported here until consumeProduct is called.
            	consumeProductIf(purchase, mConsumeFinishedListener, false);            	
            }
        }
    };

    /**
     * A null purchase or helper is logged and ignored. Setting force bypasses the auto-consume
     * setting, and the outcome always arrives at mConsumeFinishedListener.
     */
    private void consumeProductIf(Purchase p, final IabHelper.OnConsumeFinishedListener l, final boolean force) {
		if (p == null) {
			AldeliaLog.e(TAG, "consumeProduct purchase info is null");
			return;
		}

		if (mHelper == null) {
			AldeliaLog.e(TAG, "consumeProduct iap helper is null");
			return;
		}

		if (force || isAutoConsume()) {
			mHelper.consumeAsync(p, mConsumeFinishedListener);
		}
	}

	/**
	 * Returns null when there is no helper or the helper throws, so callers must check for null.
	 */
	public List<Purchase> getPurchases() {
		List<Purchase> purchaseList = null;
		try {
			if (mHelper != null) {
				purchaseList = mHelper.getAllPurchases();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return purchaseList;
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			AldeliaLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				AldeliaLog.d(TAG, "Consumption successful. Provisioning.");
				if (purchase != null) {
					onPurchaseSuccess(purchase.getSku(), purchase.getOriginalJson(),
							purchase.getSignature(), purchase.getOrderId());
				} else {
					// When the result succeeds but has no purchase object, success is reported
					// with the fixed sku "android.test" and an empty order id.
					onPurchaseSuccess("android.test", "");
				}
			}
			else {
				AldeliaLog.e(TAG, "Error while consuming: " + result);
				onPurchaseFail(result.getMessage());
			}
			setWaitScreen(false);
			AldeliaLog.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Looks up the purchase by order id in the cached inventory and consumes it only when
	 * auto-consume is on.
	 */
	protected void consumePurchase(String orderId) {
		Purchase p = mInventory.getPurchaseByOrderId(orderId);
		consumeProductIf(p, mConsumeFinishedListener, false);
	}
	
    /**
     * Always fills the six price fields. The orderId, the receipt parsed from the original JSON,
     * and the signature as cipheredReceiptInfo are added only when user-side verification is on
     * and the SKU has a purchase. After a JSONException the partly filled object is returned.
     */
    private JSONObject productToJson(SkuDetails p, Purchase purchase) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", p.getSku());
			obj.put("title", p.getTitle());
			obj.put("desc", p.getDescription());
			obj.put("price", p.getPrice());
			obj.put("currencyCode", p.getPriceCurrencyCode());
			obj.put("priceValue", p.getPriceAmount());

            if (mHelper.isUserSideVerificationEnabled() && purchase != null) {
                obj.put("orderId", purchase.getOrderId());
                obj.put("receipt", new JSONObject(purchase.getOriginalJson()));
                obj.put("cipheredReceiptInfo", purchase.getSignature());
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

    /**
     * Runs on the main thread and has an effect only once initWithKey has created the helper.
     */
    void enableUserSideVerification(final boolean b) {
        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (mHelper != null) {
                    mHelper.enableUserSideVerification(b);
                } else {
                    AldeliaLog.e(TAG, "enableUserSideVerification w/o helper object.");
                }
            }
        });
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    protected void notifyPurchaseNeedsVerification(Purchase p) {
        AldeliaLog.d(TAG, "Purchase Needs verification");

        // Needs the SKU in the cached inventory. The resulting JSON, receipt included when
        // verification is enabled, is reported as pay code 5.
        JSONObject obj = productToJson(mInventory.getSkuDetails(p.getSku()), p);
        onPurchaseNeedsVerification(obj.toString());
    }

    void onInitialized(boolean result) {
        IAPWrapper.onInitialized(result);
    }

    void onRestoreComplete(boolean result, String msg) {
        IAPWrapper.onRestoreComplete(result, msg);
    }

    /**
     * Every onPurchase* method clears the current item before forwarding. Pay codes are 0 success,
     * 1 fail, 2 cancel, 3 restore, 4 timeout and 5 needs verification.
     */
    void onPurchaseSuccess(String msg, String receipt, String payload, String orderId) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 0, msg, receipt, payload, orderId);
    }

    void onPurchaseSuccess(String msg, String orderId) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 0, msg, orderId);
    }

    void onPurchaseFail(String msg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 1, msg);
    }

    void onPurchaseCancel(String msg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 2, msg);
    }

    void onPurchaseTimeout(String msg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 4, msg);
    }

    void onPurchaseRestore(String msg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 3, msg);
    }

    void onPurchaseNeedsVerification(String msg) {
        mCurrItem = "";
        mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 5, msg);
    }

    /**
     * These static forwarders do not touch mCurrItem, so the early rejections in purchase() leave
     * any in-flight item in place.
     */
    private static void onRequestResult(int ret, String msg, String data) {
        IAPWrapper.onRequestResult(mAdapter, ret, msg, data);
        AldeliaLog.d(TAG, "GooglePlay Request result : " + ret + " msg : "
                + msg + " data :" + data);
    }

    private static void onPayResult(int ret, String msg) {
        IAPWrapper.onPayResult(mAdapter, ret, msg);
        AldeliaLog.d(TAG, "GooglePlay result : " + ret + " msg : " + msg);
    }

    private static void onPayResult(int ret, String msg, String receipt, String payload, String orderId) {
        IAPWrapper.onPayResult(mAdapter, ret, msg, receipt, payload, orderId);
        AldeliaLog.d(TAG, "GooglePlay result : " + ret + " msg : " + msg);
    }

    void setWaitScreen(boolean set) {
    }

	/**
	 * Reports code 1 with ERR_INIT or ERR_NETWORK when not ready. Otherwise it splits the list on
	 * commas, so "a,b" gives ["a","b"], and queries details on the main thread.
	 */
	@Override
	public void requestProducts() {

		AldeliaLog.d(TAG, "Requesting Products: '" + _productList + "'");


		if (!mInit) {
			onRequestResult(1, ERR_INIT, "");
			return;
		}

		if (!networkReachable()) {
			onRequestResult(1, ERR_NETWORK, "");
			return;
		}
		
		final List<String> moreSkus = Arrays.asList(this._productList.split(","));
        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
            	try {
            		mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
            	} catch (IllegalStateException e) {
            		AldeliaLog.e(TAG, "Query inventory state exception. Please retry in a few seconds.");
            		mHelper.flagEndAsync();
            	}
            }
        });
	}

	/**
	 * Early failures report pay code 1 without a purchase attempt. The product and type are
	 * recorded before the flow is launched, so the purchase listener can read them when the result
	 * arrives.
	 */
	@Override
	public void purchase(String productId, final int type) {
		AldeliaLog.d(TAG, "payForProduct invoked " + productId + " and type: " + type);
		if (!mInit) {
			onPayResult(1, ERR_INIT);
			return;
		}

		if (!networkReachable()) {
			onPayResult(1, ERR_NETWORK);
			return;
		}

		mCurrItem = productId;
		mCurrItemType = type;
        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
            	try {
            		mHelper.launchPurchaseFlow(getActivity(), productId, RC_REQUEST, mPurchaseFinishedListener);
            	} catch (IllegalStateException e) {
            		AldeliaLog.e(TAG, "Purchase flow state exception. Please retry in a few seconds.");
    				mHelper.flagEndAsync();
            	}
            }
        });

	}

	@Override
	public String getVersion() {
		return "1.2.0";
	}

	/**
	 * Needs both mInit and a finished helper setup. Each owned purchase is reported as pay code 3
	 * with its receipt data, and completion is then reported as true even when the purchase list
	 * is null.
	 */
	@Override
	public void restorePurchase() {

		if (!mInit) {
			onRestoreComplete(false, ERR_INIT);
			return;
		}

		if (!mHelper.isSetupDone()) {
			onRestoreComplete(false, ERR_INIT);
			return;
		}

		if (!networkReachable()) {
			onRestoreComplete(false, ERR_NETWORK);
			return;
		}
		List<Purchase> purchaseList = getPurchases();
		if (purchaseList != null) {
			for (Purchase p : purchaseList) {
				// 3: restored
				onPayResult(3,
						p.getSku(),
						p.getOriginalJson(),
						p.getSignature(),
						p.getOrderId());
			}
		}

		onRestoreComplete(true, "");
	}
	
	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
    	// Stops the activity callbacks that initWithKey registered.
    	AldeLia.removeListener(this);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Returns whether the helper handled the result. Results with other request codes are left to
	 * other listeners.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		AldeliaLog.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", data)");

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public boolean isAutoConsume() {
		return mAutoConsume;
	}

	public void setAutoConsume(boolean b) {
		mAutoConsume = b;
	}

	/**
	 * Forces consumption whatever the auto-consume setting, and looks the product up in the cached
	 * inventory. An id with no owned purchase gives null, which is logged and ignored.
	 */
	public void consumeProduct(String pid) {
		Purchase p = mInventory.getPurchase(pid);
		consumeProductIf(p, mConsumeFinishedListener, true);
	}

	Context mContext;

    /**
     * Returns true only when there is an active network that reports itself available; an
     * exception while checking gives false.
     */
    private boolean networkReachable() {
        boolean bRet = false;

        try {
            ConnectivityManager conn = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
        	
            AldeliaLog.e(TAG, "Fail to check network status", e);
        }
        AldeliaLog.d(TAG, "NetWork reachable : " + bRet);
        return bRet;
    }

}

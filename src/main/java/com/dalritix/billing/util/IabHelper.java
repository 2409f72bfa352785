/*
 * startSetup binds to the billing service, and onServiceConnected stores the interface in
 * mService, which every later call then uses. A purchase is split across two calls:
 * launchPurchaseFlow records mRequestCode and mPurchaseListener, and handleActivityResult matches
 * the activity result against them. queryInventoryAsync and consumeAsync do their service work
 * through ThreadUtil.backRun and post their listener calls to mHandler. flagStartAsync and
 * flagEndAsync bracket every operation, so a second operation started before the first ends throws
 * IabAsyncInProgressException. Both the purchase result and the inventory query pass through
 * verifyPurchase.
 */
package com.dalritix.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dalritix.util.ThreadUtil;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Play's in-app billing service (API 3, item type "inapp"). Service calls that may take
 * long run off the UI thread; listeners are called on the UI thread. Only one operation runs at a
 * time. A purchase counts only when its signature verifies with the key given to the constructor.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Read and written only inside the synchronized flagStartAsync and flagEndAsync, which are
	 * called from both the UI thread and background threads.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; mPurchaseListener is non-null
	 * only while a purchase awaits its result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so posted listener calls run on the UI thread whichever thread
	 * builds the helper.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context means the helper holds no reference to an Activity
		// passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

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

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, mService is null until the next connect, so later service
				// calls fail with an exception inside their try blocks.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks whether API 3 supports inapp items for this package; the service's code
					// goes unchanged to the listener, and only 0 counts as success.
					response = mService.isBillingSupported(3,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
								: "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If binding fails, the listener is called synchronously with code 3, before startSetup
		// returns, and onServiceConnected never runs.
		if (!mContext.bindService(serviceIntent, mServiceConn,
				Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3,
					"Billing service unavailable on device."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// Throws before any service call if another operation is running, so the caller gets an
		// exception instead of a listener call.
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			// Any exception here is caught below, including a NullPointerException when setup has
			// not connected, and is reported as IABHELPER_REMOTE_EXCEPTION.
			Bundle buyIntentBundle = mService.getBuyIntent(3,
					mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// The flag is cleared before the listener runs, so the listener may start another
				// operation.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response,
						"Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// Stored before the purchase screen starts, so the later activity result can be
			// matched to this request.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(),
					requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(
					IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A foreign request code, or no pending purchase, returns false and leaves the async flag
		// untouched, so the caller handles that result itself.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// A missing RESPONSE_CODE extra counts as OK. For example, RESULT_CANCELED with code 0 is
		// reported below as USER_CANCELED (1), while a non-zero code is passed through as is.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(
				RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK
				|| response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(
					response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED
							: response, "Purchase cancelled or failed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		Purchase purchase = null;
		IabResult result;
		try {
			// The purchase is parsed before verification so that a failure message can name the
			// sku; unparsable JSON, or any other exception, ends in IABHELPER_BAD_RESPONSE.
			purchase = new Purchase(purchaseData, signature);
			result = verifyPurchase(purchaseData, signature) ? new IabResult(
					BILLING_RESPONSE_RESULT_OK, "Success")
					: new IabResult(IABHELPER_VERIFICATION_FAILED,
							"Signature verification failed for sku "
									+ purchase.getSku());
		} catch (Exception e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE,
					"Failed to parse purchase data.");
		}
		// The listener gets the Purchase only when the signature verified.
		listener.onIabPurchaseFinished(result,
				result.isSuccess() ? purchase : null);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		// ThreadUtil.backRun runs this off the calling thread, which UtilTest checks.
		ThreadUtil.backRun(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					Bundle ownedItems = mService.getPurchases(3,
							mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = ownedItems.getInt(RESPONSE_CODE);
					result = new IabResult(response, "Inventory refresh");
					ArrayList<String> data = ownedItems
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = ownedItems
							.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The loop runs only when the response is 0. A purchase whose signature fails
					// is left out with a warning instead of failing the whole query: with two
					// items and one bad signature, the result is a success whose inventory holds
					// one purchase. A missing list throws and ends as IABHELPER_UNKNOWN_ERROR.
					for (int i = 0; result.isSuccess() && i < data.size(); i++) {
						if (verifyPurchase(data.get(i), signatures.get(i))) {
							inv.addPurchase(new Purchase(data.get(i),
									signatures.get(i)));
						} else {
							Log.w(mDebugTag, "Purchase signature verification FAILED.");
						}
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR,
							"Error refreshing inventory: " + e);
				}
				// The inner Runnable can capture only an effectively final variable.
				final IabResult finalResult = result;
				// The flag is cleared before the post, so the listener, running later on the UI
				// thread, can start a new operation.
				flagEndAsync();
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	public void consumeAsync(final Purchase purchase,
			final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		ThreadUtil.backRun(new Runnable() {
			public void run() {
				int response;
				try {
					// A non-zero code from the service, such as 8 for a token that is not owned,
					// passes into the result unchanged; only a RemoteException becomes
					// IABHELPER_REMOTE_EXCEPTION.
					response = mService.consumePurchase(3,
							mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response,
						"Consume of sku " + purchase.getSku());
				flagEndAsync();
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	// SHA1withRSA signature of the purchase data, Base64, by the app's key
	boolean verifyPurchase(String signedData, String signature) {
		// The key is decoded again on each call. Any failure, such as a malformed key or
		// signature, invalid Base64 or null data, is logged and gives false, so callers treat the
		// purchase as unverified.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			Log.e(mDebugTag, "Signature verification error: " + e);
			return false;
		}
	}

	synchronized void flagStartAsync(String operation)
			throws IabAsyncInProgressException {
		// Only one operation at a time: the message names both the refused operation and the
		// running one.
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start async operation ("
					+ operation + ") because another async operation ("
					+ mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	synchronized void flagEndAsync() {
		// Clears the flag unconditionally, even when no operation is running.
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	void logDebug(String msg) {
		// Debug messages are written only after enableDebugLogging(true); warnings and errors are
		// logged always.
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}

/*
 * Hosts the game's Cocos2d-x surface and runs in-app purchases through the Google Play billing
 * helper. onCreate keeps the activity in static fields and prepares crash reporting, the device id
 * and BingoDataProvider. It then starts billing setup, which registers for purchase-update
 * broadcasts and queries owned items. Purchases arrive from buyItem via onActivityResult, from an
 * inventory query, or after a broadcast. Each passes verifyDeveloperPayload and then verify, which
 * checks it with a server off the UI thread, reports success to native code on the GL thread and
 * finally consumes it on the UI thread.
 */
package com.dalritix.oldvegas;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.dalritix.billing.util.Base64;
import com.dalritix.billing.util.IabBroadcastReceiver;
import com.dalritix.billing.util.IabHelper;
import com.dalritix.billing.util.IabResult;
import com.dalritix.billing.util.Inventory;
import com.dalritix.billing.util.Purchase;
import com.dalritix.util.BingoDataProvider;
import com.dalritix.util.C;
import com.dalritix.util.CrashHandler;
import com.dalritix.util.OpenUDID_manager;
import com.dalritix.util.U;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class OldVegas extends Cocos2dxActivity implements
		IabBroadcastReceiver.IabBroadcastListener {
	private String currentUser;
	public static final int PAY_TYPE_GOOGLE = 0x01;
	public static final int PAY_TYPE_AMAZON = 0x02;
	/**
	 * Set to the newest instance in onCreate so static callers can reach the activity; STATIC_REF
	 * holds the same object typed as Context.
	 */
	public static OldVegas context;
	/**
	 * onCreate and buyItem do billing work only while this equals PAY_TYPE_GOOGLE, and onCreate
	 * reads it once, so a change must happen before the activity is created to affect setup.
	 */
	public static int PAY_TYPE = PAY_TYPE_GOOGLE;
	public static final String TAG = "HotSlots";

	public static Context STATIC_REF = null;

	static {
		// Runs when the class loads, before onCreate, so native methods declared in Java can bind
		// to this library before any of them is called.
		System.loadLibrary("cocos2dcpp");
	}

	// The helper object
	IabHelper mHelper;

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only logs: the game already received the payment through C.paymentsuccess in verify2
		// before consumption was requested, so nothing is granted here.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Items stay owned until consumed, so a purchase whose check or consumption did not
		// complete earlier shows up here and is verified again; a failed query processes nothing.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.i(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.i(TAG, "Query inventory failure." + result.getMessage());
				return;
			} else {
				Log.i(TAG, "Query inventory was successful.");
			}
			List<String> skus = inventory.getAllOwnedSkus();
			for (String sku : skus) {
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase == null)
					continue;
				if (verifyDeveloperPayload(purchase)) {
					Log.i(TAG, purchase.getOriginalJson());
					verify(purchase);
				}
			}
			Log.i(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Listener that's called when we finish a purchase
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed flow, or a payload that verifyDeveloperPayload rejects, ends here with nothing
		// reported to the game.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			verify(purchase);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		STATIC_REF = this;
		CrashHandler.getInstance().init(getApplicationContext());
		if (!OpenUDID_manager.isInitialized()) {
			OpenUDID_manager.sync(context);
		}
		BingoDataProvider.init(this);

		if (PAY_TYPE == PAY_TYPE_GOOGLE) {
			mHelper = new IabHelper(this, C.k());
			mHelper.enableDebugLogging(true);
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						return;
					}

					if (mHelper == null)
						return;

					// IMPORTANT: Dynamically register for broadcast messages
					// from
					// Google Play. It will be called whenever purchases are
					// initiated by the user outside the context of the calling
					// application (eg, from the Google Play menu directly).
					// This allows us to handle these purchases while our
					// activity
					// is in the foreground. Notice that whenever the user
					// purchases
					// something, we'll receive a PURCHASES_UPDATED action which
					// will be routed to our mBroadcastReceiver object.
					OldVegas.this.mBroadcastReceiver = new IabBroadcastReceiver(
							OldVegas.this);
					IntentFilter broadcastFilter = new IntentFilter(
							"com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(OldVegas.this.mBroadcastReceiver,
							broadcastFilter);

					// IAB is fully set up. Now, let's get an inventory of
					// stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					try {
						// If another async helper call is running, this throws and the startup
						// query is skipped; owned items are then picked up only when a
						// purchase-update broadcast triggers receivedBroadcast.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.e(TAG,
								"Error querying inventory. Another async operation in progress.");
					}
				}
			});
		}
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo appInfo = packageManager
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			// Both values come from the manifest's application meta-data, and a key that is absent
			// yields null.
			U.APPID = appInfo.metaData.getString("TJ_APPID");
			U.SECRETKEY = appInfo.metaData.getString("TJ_SECRETKEY");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("OLD_VEGAS", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		// The helper gets the result first: it recognises the purchase flow started with
		// RC_REQUEST and then calls mPurchaseFinishedListener. Other results, or every result when
		// billing was never set up, go to the superclass.
		if (mHelper == null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to
				// in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// TestCpp should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * verify2 does blocking network I/O, so it runs on a new thread; only a purchase the server
	 * accepted is consumed, and consumption is posted to the UI thread.
	 */
	public void verify(final Purchase purchase) {
		new Thread(new Runnable() {
			public void run() {
				if (verify2(purchase)) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								mHelper.consumeAsync(purchase,
										mConsumeFinishedListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								// consumeAsync throws while another helper operation is running;
								// the same Runnable then reposts itself every 100 ms until the
								// call is accepted, so the purchase does not stay unconsumed.
								complain("consume failed");
								getWindow().getDecorView().postDelayed(this, 100);
							}
						}
					});
				}
			}

		}).start();
	}

	/**
	 * Returns true only when the server answers HTTP 200 with a JSON body whose status is "ok",
	 * and by then C.paymentsuccess is already queued on the GL thread. A null or blank signature
	 * fails without any request. Any exception, such as a network error, a non-JSON body or a
	 * missing status field, is printed and yields false.
	 */
	public boolean verify2(Purchase purchase) {
		Log.d("OLD_VEGAS", "VERIFY");
		String signature = purchase.getSignature();
		if (signature == null || signature.trim().length() == 0)
			return false;
		// The original purchase JSON travels Base64-encoded in the URL that C.u builds, alongside
		// the store signature.
		String payload = Base64.encode(purchase.getOriginalJson().getBytes());
		String url = C.u(payload, signature);
		final HttpGet request = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		try {

			HttpResponse response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			} else {
				String strResult = EntityUtils.toString(response.getEntity());
				final JSONObject obj = new JSONObject(strResult);
				String status = obj.getString("status");
				Log.d("OLD_VEGAS", obj.toString());
				if (status.equals("ok")) {
					// The server reply is passed on with the SKU added so native code knows which
					// product was paid for, e.g. {"status":"ok"} becomes
					// {"status":"ok","sku":"<sku>"}.
					obj.put("sku", purchase.getSku());
					Log.d(TAG, "Purchase stat " + purchase.getPurchaseState());
					Log.d(TAG, "JSON " + obj.toString());
					// Native game code runs on the GL thread, so the result is handed over there
					// rather than called from this worker thread.
					runOnGLThread(new Runnable() {
						@Override
						public void run() {
							C.paymentsuccess(obj.toString());
						}
					});

					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns inside try, so the client's
			// connections are always released.
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	/**
	 * Accepts every purchase; the developer payload is read but not checked.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * 
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return true;
	}

	/**
	 * launchPurchaseFlow starts an activity, so it is posted to the UI thread. uid becomes the
	 * purchase's developer payload, and any exception is swallowed, leaving the caller with no
	 * result. Other pay types do nothing.
	 */
	public void buyItem(final String sku, final String uid) {
		if (PAY_TYPE == PAY_TYPE_GOOGLE) {
			runOnUiThread(new Runnable() {
				public void run() {

					try {
						mHelper.launchPurchaseFlow(OldVegas.this, sku, RC_REQUEST,
								mPurchaseFinishedListener, uid);
					} catch (Throwable e) {
					}
				}
			});
		}

	}

	public void loginFacebook() {
	}

	public void logoutFacebook() {
	}

	static final int RC_REQUEST = 10001; // arbitrary request code for
											// purchase

	@Override
	public void receivedBroadcast() {
		// Purchase was made from outside this application (ie: Google Play
		// app). Let's re-query inventory to make sure we know what's going on.
		Log.d(TAG, "Received broadcast notification. Querying inventory.");

		try {
			// If the helper is busy, the re-query is dropped after logging, so only a later
			// broadcast or a new onCreate picks the purchase up.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}

	public void rate() {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse("market://details?id=" + getPackageName()));
		it = Intent.createChooser(it, null);
		startActivity(it);

	}

	private void complain(String string) {
		Log.e(TAG, string);
	}

	public void playMusic() {
	}

	public void playSound() {
	}

	/** Listens for purchase and subscription update messages */
	IabBroadcastReceiver mBroadcastReceiver;
}

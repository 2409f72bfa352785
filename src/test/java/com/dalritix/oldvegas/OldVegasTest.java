/*
 * Robolectric tests that run the OldVegas activity against InAppBillingStandIn, bound as Play's
 * billing service, and against VerifyServer. host() wires the service binding, key and verify URL;
 * start() then builds the activity and waits for its first inventory query. Outcomes are checked
 * mostly through ShadowLog entries under OldVegas.TAG, OLD_VEGAS and cocos2dcpp. UtilTest reuses
 * host, start, logged and waitFor.
 */
package com.dalritix.oldvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingStandIn;
import com.dalritix.server.VerifyServer;
import com.dalritix.util.CrashHandler;
import com.dalritix.util.OpenUDID_manager;
import com.dalritix.util.U;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OldVegasTest {
	/**
	 * Static, so VerifyServer.start runs only while no URL is recorded, and later host() calls
	 * reuse that server.
	 */
	static String verifyUrl;
	InAppBillingStandIn billing;
	OldVegas game;

	/** The host's part: Play's billing service, its key, the verification server. */
	public static InAppBillingStandIn host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingStandIn billing = new InAppBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND")
						.setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"),
				billing);
		// setUp calls host() before start(), so these properties and the binding already exist
		// while the activity is being set up.
		System.setProperty("oldvegas.billing.key", billing.publicKey());
		if (verifyUrl == null)
			verifyUrl = VerifyServer.start();
		System.setProperty("oldvegas.verify.url", verifyUrl);
		return billing;
	}

	/** Starts the game and waits for its billing setup. */
	public static OldVegas start() throws Exception {
		OldVegas game = Robolectric.buildActivity(OldVegas.class).setup().get();
		// Setup finishes asynchronously after binding, so the test waits for the game's log line
		// instead of returning at once.
		waitFor(() -> logged(OldVegas.TAG, "Initial inventory query finished"));
		return game;
	}

	public static boolean logged(String tag, String text) {
		// Matches a substring of any message logged under the tag since the test began.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	public static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 500 rounds: each idles the main looper 10 ms, running posted tasks such as
		// listener calls, and sleeps 10 ms so that ThreadUtil's background threads progress, about
		// 5 s of each in all. The assertion then fails if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void setUp() throws Exception {
		billing = host();
		game = start();
	}

	List<String> owned() {
		return billing.getPurchases(3, "", "inapp", null).getStringArrayList(
				"INAPP_PURCHASE_ITEM_LIST");
	}

	/** Buys sku; gives the purchase screen's answer. */
	Intent buy(String sku) throws Exception {
		// Robolectric does not show the purchase screen, so the test checks the request code sent
		// and builds the screen's reply with billing.answer().
		game.buyItem(sku, "user-7");
		assertEquals(OldVegas.RC_REQUEST,
				shadowOf(game).getLastIntentSenderRequest().requestCode);
		return billing.answer();
	}

	void answer(Intent data) {
		// Always RESULT_OK; the RESPONSE_CODE inside data decides whether the purchase counts.
		game.onActivityResult(OldVegas.RC_REQUEST, Activity.RESULT_OK, data);
	}

	@Test
	public void startSetsUpTheGame() {
		assertTrue(logged(OldVegas.TAG, "Setup successful. Querying inventory."));
		assertTrue(logged(OldVegas.TAG, "Query inventory was successful."));
		assertTrue(shadowOf(game.getApplication()).getRegisteredReceivers()
				.stream().anyMatch(r -> r.intentFilter.hasAction(
						"com.android.vending.billing.PURCHASES_UPDATED")));
		assertEquals("your-tapjoy-app-id", U.APPID);
		assertEquals("your-tapjoy-secret-key", U.SECRETKEY);
		assertTrue((game.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		View view = ((ViewGroup) game.findViewById(android.R.id.content))
				.getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
		assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
		assertEquals(CrashHandler.getInstance(),
				Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(OpenUDID_manager.isInitialized());
		assertTrue(game.getSharedPreferences("casino", 0).contains("data"));
	}

	@Test
	public void unpaidPurchaseCreditsNothing() throws Exception {
		// Without pay(), the reply carries code 1, so IabHelper reports a failure before any
		// verification or crediting.
		answer(buy("coins_1"));
		assertTrue(logged(OldVegas.TAG, "Purchase finished: IabResult"));
		assertFalse(logged("OLD_VEGAS", "VERIFY"));
		assertTrue(ShadowLog.getLogsForTag("cocos2dcpp").isEmpty());
	}

	@Test
	public void paidPurchaseIsVerifiedCreditedAndConsumed() throws Exception {
		billing.pay();
		answer(buy("coins_1"));
		waitFor(() -> logged(OldVegas.TAG, "End consumption flow."));
		assertTrue(logged(OldVegas.TAG, "Consumption successful."));
		JSONObject told = new JSONObject(
				ShadowLog.getLogsForTag("cocos2dcpp").get(0).msg);
		assertEquals("coins_1", told.getString("sku"));
		assertTrue(owned().isEmpty());
	}

	@Test
	public void badlySignedOrRefusedPurchaseCreditsNothing() throws Exception {
		billing.pay();
		Intent data = buy("coins_2");
		// A signature made over "another" does not match the purchase data, so verification fails;
		// coins_2 is never consumed and stays owned.
		answer(data.putExtra("INAPP_DATA_SIGNATURE", billing.sign("another")));
		assertTrue(logged(OldVegas.TAG, "Signature verification failed"));
		// signed, but the server refuses a purchase without a token
		String json = "{\"productId\":\"coins_3\",\"purchaseState\":0}";
		// Without pay(), the reply carries code 1, so the test overrides it with 0 and supplies
		// JSON it signed itself. That JSON has no purchaseToken and was never stored through
		// own(), so it never appears in owned().
		answer(buy("coins_3").putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", billing.sign(json)));
		waitFor(() -> logged("OLD_VEGAS", "\"status\":\"failed\""));
		assertTrue(ShadowLog.getLogsForTag("cocos2dcpp").isEmpty());
		assertFalse(logged("IabHelper", "consume"));
		assertEquals(Arrays.asList("coins_2"), owned());
	}

	@Test
	public void purchaseMadeOutsideIsCreditedAndConsumed() throws Exception {
		// own() records paid purchases as if bought elsewhere; the PURCHASES_UPDATED broadcast
		// must lead the game to find, credit and consume both, with exactly one cocos2dcpp line
		// each.
		billing.own("coins_9", "");
		billing.own("coins_8", "");
		game.sendBroadcast(new Intent(
				"com.android.vending.billing.PURCHASES_UPDATED"));
		waitFor(() -> owned().isEmpty());
		assertTrue(logged("cocos2dcpp", "\"sku\":\"coins_9\""));
		assertTrue(logged("cocos2dcpp", "\"sku\":\"coins_8\""));
		assertEquals(2, ShadowLog.getLogsForTag("cocos2dcpp").size());
	}

	@Test
	public void rateOpensTheMarketPage() {
		game.rate();
		// The market intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=com.dalritix.oldvegastv",
				market.getDataString());
	}
}

/*
 * Robolectric tests of the util helpers, each run inside a started game set up through
 * OldVegasTest.host and start. load writes chosen copies of the saved data to preferences and to
 * the file, re-runs BingoDataProvider.init, and returns what init kept. The remaining tests
 * exercise pay statistics, finishBuy, rate requests, the network check, notifications,
 * ThreadUtil's threads and rejection, and CrashHandler's hand-on.
 */
package com.dalritix.util;

import static com.dalritix.oldvegas.OldVegasTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalritix.oldvegas.OldVegas;
import com.dalritix.oldvegas.OldVegasTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	OldVegas game;

	@Before
	public void setUp() throws Exception {
		OldVegasTest.host();
		game = OldVegasTest.start();
	}

	SharedPreferences prefs() {
		return game.getSharedPreferences(BingoDataProvider.SHARED_KEY,
				Context.MODE_PRIVATE);
	}

	/** Stores the two copies as given and loads them. */
	JSONObject load(String prefsCopy, String fileCopy) throws Exception {
		// Both copies are written before init, so init must choose between them; afterwards, both
		// must hold the same saved text.
		prefs().edit().putString("data", prefsCopy).commit();
		BingoDataProvider.saveDataToFile(fileCopy);
		BingoDataProvider.init(game);
		String saved = prefs().getString("data", null);
		assertEquals(saved, BingoDataProvider.loadDataFromFile());
		return new JSONObject(Utils.decode(saved));
	}

	@Test
	public void initTakesTheHigherVersionAndSaveWritesBoth() throws Exception {
		// Expected: prefs at version 5 and file at version 7 give the file's data saved as version
		// 8. Prefs at 9 against file at 7 give the prefs data. With both copies undecodable, the
		// data has no "from" key and version 2.
		String five = Utils.encode("{\"ver\":5,\"from\":\"prefs\"}");
		String seven = Utils.encode("{\"ver\":7,\"from\":\"file\"}");
		JSONObject data = load(five, seven);
		assertEquals("file", data.getString("from"));
		assertEquals(8, data.getInt("ver"));
		String nine = Utils.encode("{\"ver\":9,\"from\":\"prefs\"}");
		assertEquals("prefs", load(nine, seven).getString("from"));
		data = load("%%%", "%%%");
		assertFalse(data.has("from"));
		assertEquals(2, data.getInt("ver"));
	}

	@Test
	public void payStatsCountPerItemAndSurviveInit() throws Exception {
		// Starts from undecodable data, so no pay stat and a count of 0. Adding "3", "5", "3"
		// gives counts 2 and 1, 3 in all, and these must survive a further init.
		load("%%%", "%%%");
		assertNull(BingoDataProvider.getPayStat());
		assertEquals(0, BingoDataProvider.getPayCount());
		BingoDataProvider.addPayStat("3");
		BingoDataProvider.addPayStat("5");
		BingoDataProvider.addPayStat("3");
		BingoDataProvider.init(game);
		assertEquals(3, BingoDataProvider.getPayCount());
		JSONObject stat = new JSONObject(BingoDataProvider.getPayStat());
		assertEquals(2, stat.getInt("3"));
		assertEquals(1, stat.getInt("5"));
	}

	@Test
	public void finishBuyTellsTheGameOfKnownProductsOnly() throws Exception {
		load("%%%", "%%%");
		// Maps sku coins_1 to 4. finishBuy of that sku logs one cocos2dcpp line containing a(4)
		// and counts 4 once in the pay stat; an unmapped sku logs nothing and counts nothing.
		BingoDataProvider.productMap.put("coins_1", 4);
		BingoDataProvider.finishBuy("coins_1");
		BingoDataProvider.finishBuy("unknown");
		assertEquals(1, ShadowLog.getLogsForTag("cocos2dcpp").size());
		assertTrue(logged("cocos2dcpp", "a(4)"));
		assertEquals("{\"4\":1}", BingoDataProvider.getPayStat());
	}

	@Test
	public void rateRequestsCountUntilCommented() {
		// Each call raises the request count to 2; after setPopedComment, a further call leaves it
		// at 2.
		BingoDataProvider.showRateDlg(0);
		BingoDataProvider.showRateDlg(0);
		assertEquals(2, BingoDataProvider.getRequsetComment());
		BingoDataProvider.setPopedComment();
		BingoDataProvider.showRateDlg(0);
		assertEquals(2, BingoDataProvider.getRequsetComment());
	}

	@Test
	public void networkIsOkOnlyWhenConnected() {
		assertTrue(BingoDataProvider.networkIsOk());
		// Robolectric's default active network is connected; clearing it must make networkIsOk
		// false.
		shadowOf(game.getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		assertFalse(BingoDataProvider.networkIsOk());
	}

	@Test
	public void notifyBroadcastPostsNotificationThatOpensTheGame() {
		// Each broadcast is processed by idling the main looper. Afterwards, notification id 11
		// must carry the second broadcast's title and text, and its content intent must open
		// OldVegas.
		game.sendBroadcast(new Intent(NotifyReceiver.INTENT_NOTIFY)
				.putExtra("packageName", "com.example.missing"));
		shadowOf(Looper.getMainLooper()).idle();
		game.sendBroadcast(new Intent(NotifyReceiver.INTENT_NOTIFY).putExtra(
				"title", "Bonus").putExtra("text", "Free spins"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(
				game.getSystemService(NotificationManager.class))
				.getNotification(11);
		assertEquals("Bonus", shadowOf(n).getContentTitle());
		assertEquals("Free spins", shadowOf(n).getContentText());
		assertEquals(OldVegas.class.getName(), shadowOf(n.contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void threadUtilRunsInBackgroundAndDiscardsWhenFull()
			throws Exception {
		// submit returns a future of the task's value; backRun and execute must each run the task
		// off the calling thread, and only then is the latch counted down.
		assertEquals("done", ThreadUtil.submit(() -> "done").get());
		Thread caller = Thread.currentThread();
		CountDownLatch ran = new CountDownLatch(2);
		Runnable task = () -> {
			if (Thread.currentThread() != caller)
				ran.countDown();
		};
		ThreadUtil.backRun(task);
		ThreadUtil.execute(task);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		CountDownLatch release = new CountDownLatch(1);
		try {
			// Floods execute with tasks that block on release until ThreadUtil logs a rejection,
			// for at most 200 tasks. The finally block frees all blocked tasks even if the loop
			// throws.
			for (int i = 0; i < 200 && !logged("ThreadUtil", "rejected"); i++)
				ThreadUtil.execute(() -> {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				});
		} finally {
			release.countDown();
		}
		assertTrue(logged("ThreadUtil", "rejected execution"));
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// setUp already installed CrashHandler, so the fake handler replaces it and start() runs
		// init again, which saves the fake as the handler to hand on to. The crash must then be
		// logged once with its throwable and handed on exactly once.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		OldVegasTest.start();
		RuntimeException crash = new RuntimeException("crash");
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		thread.join();
		assertEquals(Arrays.asList(crash), handedOn);
		assertSame(crash, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
	}
}

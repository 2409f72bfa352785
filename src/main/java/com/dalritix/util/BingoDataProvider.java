/*
 * Keeps a small JSON record of app data, a version counter plus per-item purchase counts, and
 * persists it encoded in two copies: shared preferences and a file under external storage. init
 * must run first because every method reads CONTEXT. Loading keeps whichever copy has the higher
 * "ver", and every save raises "ver" by one, so the most recent write wins the next time.
 * finishBuy turns a product id into an item number, tells native code and records the purchase
 * count.
 */
package com.dalritix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BingoDataProvider {
	public static final String SHARED_KEY = "casino";
	public static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.geaxgame/oldvegas/";
	protected static Context CONTEXT;
	private static JSONObject Data = new JSONObject();
	/**
	 * Maps store product ids to item numbers; finishBuy ignores ids that are not present here.
	 */
	public static Map<String, Integer> productMap = new HashMap<String, Integer>();

	public static void init(Context context) {
		CONTEXT = context;
		try {
			loadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (networkIsOk())
			new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}
			}).start();
	}

	/**
	 * True only when an active network exists and is both available and connected; having no
	 * active network gives false.
	 */
	public static boolean networkIsOk() {
		ConnectivityManager connectivityManager = (ConnectivityManager) CONTEXT
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isAvailable() && netinfo.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Synchronized on the class, as saveData is, so concurrent purchases update and save the
	 * counters one at a time. Example: with {"gold":3} in productMap, finishBuy("gold") posts item
	 * 3 to the GL thread and raises pay["3"] by one.
	 */
	public static synchronized void finishBuy(final String productId)
			throws JSONException {
		if (productMap.containsKey(productId)) {
			U.getContext().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativePaySuccess(productMap.get(productId));
				}
			});
			addPayStat(String.valueOf(productMap.get(productId)));

		}
	}

	/**
	 * Creates the "pay" object on first use and increments the entry for itemId, e.g.
	 * {"pay":{"3":1}} becomes {"pay":{"3":2}}; saveData runs even if the update failed, which
	 * still bumps "ver".
	 */
	public static void addPayStat(String itemId) throws JSONException {
		try {
			JSONObject payInfo;
			if (!Data.has("pay")) {
				payInfo = new JSONObject();
				Data.put("pay", payInfo);
			} else {
				payInfo = Data.getJSONObject("pay");
			}
			int preCount = 0;
			if (payInfo.has(itemId)) {
				preCount = payInfo.getInt(itemId);
			}
			payInfo.put(itemId, preCount + 1);
			System.out.println(Data.toString());
		} catch (JSONException e) {
			Log.e("CASINO", e.getMessage(), e);
		}
		saveData();
	}

	/**
	 * Sums all per-item counts, e.g. {"3":2,"5":1} gives 3; having no "pay" object, or any
	 * non-integer entry, gives 0.
	 */
	public static int getPayCount() {
		if (!Data.has("pay")) {
			return 0;
		}
		try {
			JSONObject jobj = Data.getJSONObject("pay");
			int count = 0;
			for (Iterator<String> it = jobj.keys(); it.hasNext();) {
				String key = it.next();
				count += jobj.getInt(key);
			}
			return count;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns null until at least one purchase has been recorded.
	 */
	public static String getPayStat() {
		String s = null;

		if (Data.has("pay")) {
			try {
				s = Data.getJSONObject("pay").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * Example: a preference copy at ver 7 and a file at ver 5 selects the preference copy, and the
	 * save at the end writes it back to both places as ver 8, so the copies agree again. With
	 * neither copy readable, the data restarts as {"ver":1} and is saved as ver 2.
	 */
	public static void loadData() throws JSONException {
		JSONObject obj;
		String prefData = CONTEXT.getSharedPreferences(SHARED_KEY,
				Context.MODE_PRIVATE).getString("data", null);
		String dataFromFile = loadDataFromFile();
		obj = toJson(prefData, dataFromFile);
		if (obj == null)
			firstInitData();
		else
			Data = obj;
		saveData();
	}

	public static void firstInitData() {
		Data = new JSONObject();
		try {
			Data.put("ver", 1);
		} catch (JSONException e) {
		}
	}

	// Picks whichever stored copy carries the higher version
	private static JSONObject toJson(String prefData, String fileData)
			throws JSONException {
		JSONObject rs = null;
		JSONTokener jsonParser;
		int maxVer = 0;
		if (prefData != null) {
			String result = Utils.decode(prefData);
			if (result != null) {
				jsonParser = new JSONTokener(result);
				JSONObject obj = (JSONObject) jsonParser.nextValue();
				int ver = getVer(obj);

				if (ver > maxVer) {
					rs = obj;
					maxVer = ver;
				}
			}
		}
		if (fileData != null) {
			String result = Utils.decode(fileData);
			if (result != null) {
				jsonParser = new JSONTokener(result);
				JSONObject obj = (JSONObject) jsonParser.nextValue();
				int ver = getVer(obj);
				// The test is strictly greater, so on equal versions the preference copy is kept;
				// a source whose decode returns null is ignored.
				if (ver > maxVer) {
					rs = obj;
				}
			}
		}

		return rs;
	}

	/**
	 * A missing or non-integer "ver" counts as 1, so an unversioned copy still beats having none,
	 * since maxVer starts at 0.
	 */
	private static int getVer(JSONObject obj) {
		if (obj.has("ver")) {
			try {
				return obj.getInt("ver");
			} catch (JSONException e) {
			}
		}
		return 1;
	}

	public static synchronized void saveData() throws JSONException {
		if (!Data.has("ver")) {
			Data.put("ver", 1);
		}
		Data.put("ver", Data.getInt("ver") + 1);
		String data = Utils.encode(Data.toString());
		// commit writes the preferences synchronously before the file copy is attempted, so a
		// failed file write still leaves the preference copy current.
		CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit()
				.putString("data", data).commit();
		saveDataToFile(data);
	}

	public static String loadDataFromFile() {
		try {
			File file = new File(ROOT_PATH + "userData.gg");
			if (file.exists()) {
				FileInputStream inStream = new FileInputStream(file);
				// Reads available() bytes in a single read; a missing file or any error returns
				// null, which loadData treats as having no file copy.
				int count = inStream.available();
				byte[] data = new byte[count];
				inStream.read(data);
				inStream.close();
				return new String(data);
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public static void saveDataToFile(final String data) {
		try {
			File file = new File(ROOT_PATH + "userData.gg");
			File parent = file.getParentFile();
			if (!parent.exists()) {
				boolean created = parent.mkdirs();
				// If the directory cannot be created, or writing throws, the file copy is silently
				// left stale.
				if (!created)
					return;
			}
			OutputStream outStream = new FileOutputStream(file);
			outStream.write(data.getBytes());
			outStream.flush();
			outStream.close();

		} catch (Throwable e) {
		}
	}

	public static void buyProduct(final int itemId) {
		String productId = null;
		for (String s : productMap.keySet()) {
			if (productMap.get(s) == itemId) {
				productId = s;
				break;
			}
		}
	}

	public static boolean isPopedComment() {
		return CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE)
				.getBoolean("pop_comment", false);
	}

	public static void setPopedComment() {
		CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean("pop_comment", true).commit();
	}

	public static int getRequsetComment() {
		return CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE)
				.getInt("count_comment", 0);
	}

	public static void setRequestComment(int count) {
		CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit()
				.putInt("count_comment", count).commit();
	}

	public static void showRateDlg(int code) {
		// Until setPopedComment has been called, each call raises count_comment by one, e.g. 0
		// becomes 1.
		if (!isPopedComment()) {
			int count = getRequsetComment();
			setRequestComment(count + 1);
		}
	}

	private static void nativePaySuccess(int itemId) {
		C.a(itemId);
	}

}

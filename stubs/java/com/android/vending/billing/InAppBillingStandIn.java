/*
 * Stand-in for Play's billing service behind IInAppBillingService. It answers unpaid: billing is
 * supported, nothing is owned, and the purchase screen of a buy intent answers 'cancelled'.
 * Only a caller's own pay() or own() makes a purchase paid; it is signed with this stand-in's
 * own RSA key (publicKey()) and owned until consumePurchase takes its token.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair keys;
	// purchase token -> sku, purchase JSON, signature
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String buySku, buyPayload;
	private boolean paid;

	public InAppBillingStandIn(Context context) throws Exception {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/** The next purchase screen answers paid. */
	public void pay() {
		paid = true;
	}

	/** Owns a paid purchase of sku; gives sku, purchase JSON and signature. */
	public synchronized String[] own(String sku, String developerPayload)
			throws Exception {
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token)
				.put("packageName", context.getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", developerPayload)
				.put("purchaseToken", token).toString();
		String[] purchase = { sku, json, sign(json) };
		owned.put(token, purchase);
		return purchase;
	}

	/** The purchase screen's answer to the last buy intent. */
	public Intent answer() throws Exception {
		Intent data = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			String[] purchase = own(buySku, buyPayload);
			data.putExtra("INAPP_PURCHASE_DATA", purchase[1]);
			data.putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
			paid = false;
		}
		return data;
	}

	public int isBillingSupported(int apiVersion, String packageName,
			String type) {
		// Any type other than inapp gives 3 here, whereas Play also supports subs.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		// Always answers 0, even for a sku already owned, for which Play answers 7; apiVersion and
		// type are ignored.
		buySku = sku;
		buyPayload = developerPayload;
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context,
				0, new Intent("com.android.vending.billing.PURCHASE"),
				PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName,
			String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// Lists every owned purchase whatever the type, package or continuation token, and never
		// sets a continuation token as Play may for long lists.
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}

/*
 * Parses one purchase's JSON into its fields while keeping the exact JSON text and the signature
 * as received. verifyPurchase checks the signature against that exact text, not against the parsed
 * fields.
 */
package com.dalritix.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature)
			throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString and optInt give an empty string or 0 for absent keys, so only JSON that cannot
		// be parsed throws. For example, a purchase without purchaseToken gets the token "".
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}

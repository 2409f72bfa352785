/*
 * Stand-in for Play's in-app billing service interface (API 3): the four calls that IabHelper
 * makes. No IPC: Stub.asInterface hands over the local object.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// Any other binder throws ClassCastException here; a generated AIDL stub would wrap it
			// in a proxy.
			return (IInAppBillingService) binder;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}

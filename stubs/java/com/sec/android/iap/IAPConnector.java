// Stand-in for the Samsung IAP service interface (AIDL IAPConnector, IAP v2).
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {

	Bundle init(int mode) throws RemoteException;

	Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) throws RemoteException;

	Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate, String endDate) throws RemoteException;

	/** Service side: the binder handed to the app on bind. */
	abstract class Stub extends Binder implements IAPConnector {
		private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAPConnector asInterface(IBinder binder) {
			return binder == null ? null : (IAPConnector) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

/*
 * Binder plumbing for a one-method callback interface. Stub is the receiving side, which turns an
 * incoming transaction back into callback(Bundle). Its Proxy is the sending side, which writes the
 * bundle into a Parcel and transacts it. asInterface returns the in-process object when one is
 * registered under DESCRIPTOR and otherwise wraps the binder in a Proxy.
 */
package com.cmcc.sso.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the service sends a result back: callback(Bundle). The Java
 * form of "interface IPCCallback { void callback(in Bundle bundle); }".
 */
public interface IPCCallback extends IInterface {

	void callback(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IPCCallback {

		private static final String DESCRIPTOR = "com.cmcc.sso.service.IPCCallback";
		static final int TRANSACTION_callback = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
			// returns it directly within the same process and skips parceling.
			attachInterface(this, DESCRIPTOR);
		}

		public static IPCCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IPCCallback) {
				return (IPCCallback) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_callback) {
				// Refuses parcels whose interface token differs from DESCRIPTOR, which Proxy
				// writes first.
				data.enforceInterface(DESCRIPTOR);
				// The leading int flags presence: 0 means a null bundle, and any other value means
				// a bundle follows, matching writeBundle.
				callback(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPCCallback {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void callback(Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeBundle(data, bundle);
					remote.transact(TRANSACTION_callback, data, reply, 0);
					// Rethrows here an exception that the remote onTransact wrote into reply; the
					// finally block still recycles both parcels.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		static void writeBundle(Parcel data, Bundle bundle) {
			if (bundle != null) {
				data.writeInt(1);
				bundle.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}
		}
	}
}

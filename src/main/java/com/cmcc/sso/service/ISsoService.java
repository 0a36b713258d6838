/*
 * Binder plumbing for the service's request interface. Proxy writes the interface token, then the
 * bundle with its presence flag, then the callback's binder, and Stub.onTransact reads them back
 * in that same order before calling callback. The callback travels as a strong binder, so the
 * service can later call back into the client through IPCCallback.
 */
package com.cmcc.sso.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of SsoService: callback(Bundle, IPCCallback) queues a request whose result
 * comes back through the given IPCCallback. The Java form of
 * "interface ISsoService { void callback(in Bundle bundle, IPCCallback cb); }".
 */
public interface ISsoService extends IInterface {

	void callback(Bundle bundle, IPCCallback cb) throws RemoteException;

	abstract class Stub extends Binder implements ISsoService {

		private static final String DESCRIPTOR = "com.cmcc.sso.service.ISsoService";
		static final int TRANSACTION_callback = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISsoService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ISsoService) {
				return (ISsoService) local;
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
				data.enforceInterface(DESCRIPTOR);
				// Reads the bundle first because Proxy writes it before the binder; changing the
				// order on only one side would misread the parcel.
				Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				// A null binder gives a null callback, since asInterface returns null for it.
				callback(bundle, IPCCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISsoService {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void callback(Bundle bundle, IPCCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					IPCCallback.Stub.writeBundle(data, bundle);
					// A null cb is sent as a null binder instead of failing here.
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					remote.transact(TRANSACTION_callback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

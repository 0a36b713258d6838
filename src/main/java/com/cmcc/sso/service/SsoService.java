/*
 * Android service that owns one BusinessThread for its lifetime: the thread is created and started
 * in onCreate, cancelled in onDestroy, and fed each request a bound client sends through the
 * ISsoService binder.
 */
package com.cmcc.sso.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.sso.utils.Logger;

/**
 * The sign-on service: hosts the business thread and queues each request bound clients send.
 */
public class SsoService extends Service {

	private SsoServiceDao businessThread;

	/**
	 * onBind returns this same binder to every client, so requests from all clients go to the one
	 * business thread.
	 */
	private final ISsoService.Stub binder = new ISsoService.Stub() {
		@Override
		public void callback(Bundle bundle, IPCCallback cb) {
			businessThread.addPacket(bundle, cb);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("sso service created...");
		businessThread = new BusinessThread(this);
		businessThread.startProcess();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		businessThread.cancelThread();
		super.onDestroy();
	}
}

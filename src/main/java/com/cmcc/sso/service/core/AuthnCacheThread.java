package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.auth.KeyUpdateAuth;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;

/**
 * Replays a server answer that LogUtils.saveAuthnCache kept: the key and the user are stored as
 * at the first arrival, without calling back. The parts are the answer's headers, the appid's
 * first six characters, isSipApp, the auth type, the username and the cnonce.
 */
final class AuthnCacheThread extends ContextThread {

	private BusinessThread thread;
	private String[] parts;

	AuthnCacheThread(BusinessThread thread, String[] parts) {
		super(thread.context);
		this.thread = thread;
		this.parts = parts;
	}

	@Override
	public void run() {
		// The business thread marks itself busy after starting this one; the replay ends by
		// clearing that mark, so it waits for it first.
		while (!thread.busy) {
			// Polls every 10 ms until the business thread is busy.
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				// An interrupt abandons the replay without storing anything.
				return;
			}
		}
		Logger.info("replaying authn cache");
		Bundle bundle = new Bundle();
		bundle.putBoolean("isauthncache", true);
		// parts[2] is isSipApp, and parts[1] is the appid's first six characters.
		bundle.putString("issipapp", parts[2]);
		// The replay uses the current data SIM's slot, not necessarily the one of the first
		// arrival.
		bundle.putInt("simno", GbaProxyManager.getDataSimSlot(context));
		// Both fields point at one new bundle. The cleared callbacks mean nothing is called back.
		thread.bundle = thread.params = bundle;
		thread.callback = thread.ipcCallback = null;
		thread.simpleCallback = null;
		// A username kept as the text "null" is read back as null.
		String username = "null".equals(parts[4]) ? null : parts[4];
		KeyUpdateAuth replay = new KeyUpdateAuth(context, parts[2], parts[1], null, username, 0L, null);
		replay.replay(LogUtils.jsonStringToMap(parts[0]), parts[5],
				new LoginResultHandler(context, parts[1], parts[2], null, null, thread));
	}
}

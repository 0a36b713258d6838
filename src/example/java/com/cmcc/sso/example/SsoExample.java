/*
 * Runs the SDK's public calls in a fixed order on a simulated phone with one CMCC SIM on mobile
 * data, with the helper pointed at the local server's https address. Every call delivers into the
 * same Host.Results, and results.next(30) is read after each call, so each printed line pairs with
 * the call just before it.
 */
package com.cmcc.sso.example;

import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.stub.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app on a phone with a CMCC SIM on mobile data, using the SDK over https: each call's JSON
 * result is printed. Robolectric and com.cmcc.sso.stub.Host play the phone; the sign-in server
 * stand-in runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoExample {

	@Test
	public void run() throws Exception {
		Host host = new Host("1");
		host.insertSims(new String[][] {{"460001234567890", "13800138000"}});
		host.network("mobile");
		try {
			AuthnHelperCore helper = host.newHelper();
			helper.setConnectUrl(host.server.httpsUrl(), Host.SMS_ADDRESS);
			Host.Results results = new Host.Results();
			helper.getAccessToken(Host.APP_ID, Host.APP_KEY, null, null, results);
			System.out.println("getAccessToken: " + results.next(30));
			helper.getAccessToken(Host.APP_ID, Host.APP_KEY, null, null, results);
			System.out.println("getAccessToken again: " + results.next(30));
			helper.getAccountList(Host.APP_ID, Host.APP_KEY, results);
			System.out.println("getAccountList: " + results.next(30));
			helper.getSimInfo(Host.APP_ID, Host.APP_KEY, results);
			System.out.println("getSimInfo: " + results.next(30));
			helper.getAccessTokenByCondition(Host.APP_ID, Host.APP_KEY, 2, "13800138000", "Passw0rd", results);
			System.out.println("getAccessTokenByCondition: " + results.next(30));
			helper.getSmsCode(Host.APP_ID, Host.APP_KEY, "13700137000", "1", results);
			System.out.println("getSmsCode: " + results.next(30));
			helper.registerForRandom(Host.APP_ID, Host.APP_KEY, "13700137000", "NewPassw0rd",
					host.server.issuedSmsCode("13700137000"), results);
			System.out.println("registerForRandom: " + results.next(30));
			helper.cleanSSO(results);
			System.out.println("cleanSSO: " + results.next(30));
			helper.close();
		} finally {
			// Stopping in finally shuts down the simulated phone and server even when a call
			// throws.
			host.stop();
		}
	}
}

package com.cmcc.sso.stub;

import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in of the phone's SIMs for Robolectric, for the tests and the example: Robolectric's
 * TelephonyManager shadow with the IMSI of each subscription.
 */
@Implements(TelephonyManager.class)
public class TelephonyShadow extends ShadowTelephonyManager {

	static final Map<Integer, String> imsiBySubscription = new HashMap<>();

	@Implementation
	protected String getSubscriberId(int subId) {
		return imsiBySubscription.get(subId);
	}
}

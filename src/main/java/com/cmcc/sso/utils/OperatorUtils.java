/*
 * Classifies SIM IMSI strings by fixed prefixes and reports which SIM slots hold an IMSI that
 * isMobileImsi accepts. The IMSI list comes from GbaProxyManager as one string, with a comma
 * between slots.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;

/**
 * Title: OperatorUtils.java
 * Description: 根据IMSI判断运营商
 */
public final class OperatorUtils {
	private Context context = null;

	public OperatorUtils(Context context) {
		this.context = context;
	}

	public static boolean isUnicomImsi(String imsi) {
		return !TextUtils.isEmpty(imsi) && imsi.startsWith("46001");
	}

	public static boolean isTelecomImsi(String imsi) {
		return !TextUtils.isEmpty(imsi) && (imsi.startsWith("46003") || imsi.startsWith("46011"));
	}

	public static boolean isMobileImsi(String imsi) {
		boolean result = false;
		if(!TextUtils.isEmpty(imsi)) {
			if(imsi.startsWith("46004")) {
				result = true;
			} else if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * A null or empty IMSI gives false without checking prefixes.
	 */
	public final boolean isCurrentImsiMobile() {
		String currentImsi = GbaProxyManager.getDefaultImsi(this.context);
		Logger.info("mobile network imsi : " + currentImsi);
		boolean result;
		if(!TextUtils.isEmpty(currentImsi)) {
			result = isMobileImsi(currentImsi);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Slots outside 0 to 2 give false. A list without a comma is checked only for slot 0. A comma
	 * list maps slots 1 and 2 to the first and second entries and gives false for slot 0, e.g.
	 * "A,B" with slot 2 checks B.
	 */
	public final boolean isMobileImsiAtSlot(int slot) {
		boolean isMobile = false;
		if(slot >= 0 && slot <= 2) {
			String imsiList = GbaProxyManager.getImsiList(this.context);
			String targetImsi;
			if(!imsiList.contains(",")) {
				if(slot <= 0) {
					isMobile = isMobileImsi(imsiList);
				}
			} else if(imsiList.contains(",") && slot != 0) {
				targetImsi = imsiList.split(",")[slot - 1];
				Logger.debug("IMSI: " + targetImsi);
				isMobile = isMobileImsi(targetImsi);
			}
		}

		return isMobile;
	}

	/**
	 * Returns -1 for none or unreadable, 0 for a single matching IMSI, 1 or 2 for the first or
	 * second entry, and 3 when both match; only the first two entries of a comma list are
	 * examined.
	 */
	public final int getMobileImsiSlot() {
		int slot = -1;
		String imsiList = null;

		try {
			imsiList = GbaProxyManager.getImsiList(this.context);
		} catch (Exception ex) {
			Logger.info("WARN: read phone state privilidge not granted...");
			return slot;
		}

		Logger.info("hasVENDORIMSI : " + imsiList);
		String[] imsis = null;
		if(!TextUtils.isEmpty(imsiList)) {
			if(!imsiList.contains(",")) {
				if(isMobileImsi(imsiList)) {
					slot = 0;
				}
			} else {
				imsis = imsiList.split(",");
				if(isMobileImsi(imsis[0]) && isMobileImsi(imsis[1])) {
					slot = 3;
				} else if(isMobileImsi(imsis[0])) {
					slot = 1;
				} else if(isMobileImsi(imsis[1])) {
					slot = 2;
				}
			}
		}

		return slot;
	}
}

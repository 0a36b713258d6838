package com.cmcc.sso.auth;

import android.os.Bundle;

/**
 * Receives the result of a request as a bundle with at least "resultCode".
 */
public interface ResultCallback {

	/**
	 * Bundles from onError carry only resultCode.
	 */
	void onResult(Bundle bundle);
}

package com.cmcc.sso.stub;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in of a bound cellular network for Robolectric, for the tests and the example: a
 * connection opened on it goes out as any other connection of this machine.
 */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {

	@Implementation
	protected URLConnection openConnection(URL url) throws IOException {
		return url.openConnection();
	}
}

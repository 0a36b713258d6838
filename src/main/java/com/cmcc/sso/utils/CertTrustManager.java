/*
 * Validates a TLS server's certificate chain by looking for a certificate whose subject DN
 * contains a CN entry equal to the configured host. Optionally it also checks that this
 * certificate was signed by a root certificate read from an asset, and that its dates are valid.
 * The constructor loads the platform's default X509 trust manager and, when a name is given, the
 * asset certificate. checkServerTrusted runs the platform manager only when no asset certificate
 * was loaded, then always runs the CN match. Any failure ends in a CertificateException, which
 * rejects the handshake.
 */
package com.cmcc.sso.utils;

import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.loader.DynamicLoadCore;

import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Title: CertTrustManager.java
 * Description: 校验服务器证书
 */
final class CertTrustManager implements X509TrustManager {
	/**
	 * Stays null when no asset name is given or parsing fails; checkServerTrusted then requires
	 * the platform trust manager to pass before the CN match.
	 */
	private Certificate rootCert = null;
	private String serverHost = null;
	private boolean checkValidity = false;
	private X509TrustManager platformTrustManager = null;

	public CertTrustManager(HttpRequest httpRequest, String rootCertName, String serverHost, boolean checkValidity) {
		this.serverHost = serverHost;
		// Loaded first, so it is set even when reading the asset certificate fails below.
		this.platformTrustManager = loadPlatformTrustManager();

		this.checkValidity = checkValidity;
		if(!TextUtils.isEmpty(rootCertName)) {
			BufferedInputStream bis = null;

			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The stream is closed in the finally block on every path; an exception is only
				// printed and leaves rootCert null.
				bis = new BufferedInputStream(DynamicLoadCore.openAsset(rootCertName));
				this.rootCert = cf.generateCertificate(bis);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				GbaProxyManager.closeQuietly(bis);
			}
		}
	}

	/**
	 * Returns the first X509TrustManager from the default factory initialised with a null
	 * keystore, which selects the system's default trusted CAs; returns null if there is none or
	 * on error.
	 */
	private static X509TrustManager loadPlatformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for(TrustManager tm : tmf.getTrustManagers()) {
				if(tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		Logger.debug("check client trusted. authType= " + authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		Logger.debug("check servlet trusted. authType=" + authType);
		// Without an asset root, the platform check throws on failure, and a missing platform
		// manager fails outright; on success, execution still falls through to the CN match below.
		if(this.rootCert == null) {
			if(this.platformTrustManager == null) {
				throw new CertificateException();
			}
			this.platformTrustManager.checkServerTrusted(chain, authType);
		}
		boolean isCertVerified = false;
		// An empty host skips the loop, so isCertVerified stays false and the chain is rejected.
		if(!TextUtils.isEmpty(this.serverHost)) {
			int len = chain.length;

			for(int i = 0; i < len; ++i) {
				X509Certificate cert = chain[i];
				// The DN is split on commas plus optional spaces and compared element by element,
				// e.g. "CN=host, O=Org" yields "CN=host" and "O=Org", so a certificate for
				// "sub.host" does not match "host".
				Principal principal = cert.getSubjectDN();
				Logger.debug("principal.getName():" + principal.getName());
				// Matches the subject DN's CN against the host; the first matching certificate that
				// passes the optional checks accepts the chain.
				if(principal != null && Arrays.asList(principal.getName().split(",\\s*")).contains("CN=" + this.serverHost)) {
					try {
						if(this.rootCert != null) {
							cert.verify(this.rootCert.getPublicKey());
							Logger.debug("root cert check SUCCESS");
						}

						if(this.checkValidity) {
							cert.checkValidity();
							Logger.debug("cert validaty check SUCCESS");
						}

						isCertVerified = true;
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		if(!isCertVerified) {
			throw new CertificateException();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		Logger.debug("get acceptedissuer");
		return null;
	}
}

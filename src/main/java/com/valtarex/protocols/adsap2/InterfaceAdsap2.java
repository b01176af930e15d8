/*
 * Holds the ADSAP2 cipher-suite default, read once from the JSSE default socket factory.
 */
package com.valtarex.protocols.adsap2;

import javax.net.ssl.SSLSocketFactory;

public interface InterfaceAdsap2
{
	/**
	 * Default cipher suites: those the JSSE enables by default
	 */
	public static final String[] ADSAP2_CIPHERS = ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
}

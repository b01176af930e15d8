/*
 * Connects to an ADSAP2 server over TLS using a client key and certificate chain, then sends
 * certificate-management and authorization requests over the resulting Adsap2Session. Connection
 * settings can be changed only while no session is active. The sessionActive flag, guarded by the
 * instance monitor, enforces this and also lets only one establishSession proceed at a time. Every
 * public request method builds a request object, passes it to sendRequest and casts the reply.
 * sendRequest needs an earlier successful establishSession, and after an IOException it reconnects
 * up to maxRetries times.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Adsap2Client implements InterfaceAdsap2 {
	private InetAddress serverAddress = null;
	/**
	 * This default port is used unless setServerPort is called before establishSession.
	 */
	private int serverPort = 3871;
	private String ciphers[] = ADSAP2_CIPHERS;
	private PrivateKey clientKey = null;
	private X509Certificate clientCertificates[] = null;
	private X509Certificate trustedCertificates[] = null;
	/**
	 * The timeout is read once per instance from a system property, with a default taken from the
	 * string table. A non-numeric value makes Integer.parseInt throw during construction. The same
	 * value serves as both the connect timeout and the socket read timeout.
	 */
	private int timeout = Integer.parseInt(System.getProperties().getProperty(encodedStrings[17], encodedStrings[15]));
	/**
	 * This flag is set as soon as establishSession starts, before the socket exists. Setters are
	 * therefore refused during a connect attempt as well as during a live session.
	 */
	private boolean sessionActive = false;
	private SSLSocket socket = null;
	private Adsap2Session session = null;
	private static final int maxRetries;
	/**
	 * These strings are the Trace arguments and the property name and default used for timeout.
	 * Each is built during class initialization by xorChars followed by xorToString.
	 */
	private static final String encodedStrings[] = { xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")) };

	/**
	 * A new object has no active session, so the two setters cannot throw here and the catch only
	 * logs. The key and client certificates are stored directly, with no checks.
	 */
	public Adsap2Client(InetAddress address, PrivateKey key, X509Certificate clientCertificates[],
			X509Certificate trustedCertificates[]) {
		this.clientKey = key;
		this.clientCertificates = clientCertificates;
		try {
			setServerAddress(address);
			setTrustedCertificates(trustedCertificates);
		} catch (ExceptionRequestFailed e) {
			Trace.logError(encodedStrings[16], encodedStrings[14], e);
		}
	}

	public synchronized boolean isSessionActive() {
		return this.sessionActive;
	}

	/**
	 * This is a test-and-set under the instance lock. A request to activate returns false if the
	 * flag is already set, and clearing always succeeds. If two threads call establishSession at
	 * once, only one of them sees true.
	 */
	private synchronized boolean trySetSessionActive(boolean value) {
		if (value) {
			if (this.isSessionActive()) {
				Trace.logError(encodedStrings[44], encodedStrings[45]);
				return false;
			}
			this.sessionActive = true;
		} else
			this.sessionActive = false;
		return true;
	}

	/**
	 * This setter and the four that follow share one rule: while a session is active, a change is
	 * logged and refused with ExceptionRequestFailed, and the field keeps its old value.
	 */
	public synchronized void setServerAddress(InetAddress address) throws ExceptionRequestFailed {
		if (this.isSessionActive()) {
			Trace.logError(encodedStrings[40], encodedStrings[41]);
			throw new ExceptionRequestFailed();
		}
		this.serverAddress = address;
	}

	public synchronized void setTrustedCertificates(X509Certificate certificates[]) throws ExceptionRequestFailed {
		if (this.isSessionActive()) {
			Trace.logError(encodedStrings[7], encodedStrings[6]);
			throw new ExceptionRequestFailed();
		}
		this.trustedCertificates = certificates;
	}

	public synchronized void setServerPort(int port) throws ExceptionRequestFailed {
		if (this.isSessionActive()) {
			Trace.logError(encodedStrings[19], encodedStrings[18]);
			throw new ExceptionRequestFailed();
		}
		this.serverPort = port;
	}

	public synchronized void setTimeout(int timeout) throws ExceptionRequestFailed {
		if (this.isSessionActive()) {
			Trace.logError(encodedStrings[12], encodedStrings[13]);
			throw new ExceptionRequestFailed();
		}
		this.timeout = timeout;
	}

	public synchronized void setCiphers(String[] ciphers) throws ExceptionRequestFailed {
		if (this.isSessionActive()) {
			Trace.logError(encodedStrings[0], encodedStrings[1]);
			throw new ExceptionRequestFailed();
		}
		this.ciphers = ciphers;
	}

	/**
	 * The method is not synchronized as a whole; the flag claimed first is what serializes
	 * callers. Failures before the socket exists clear the flag directly. Failures after it exists
	 * go through stopSession, which also closes the socket.
	 */
	public void establishSession() throws ExceptionRequestFailed, IOException {
		// A second caller fails here without touching the socket or session owned by the first.
		if (this.trySetSessionActive(true) == false) {
			Trace.logError(encodedStrings[28], encodedStrings[32]);
			throw new ExceptionRequestFailed();
		}

		// A server address, a client key and client certificates are required.
		if (this.serverAddress == null || this.clientKey == null || this.clientCertificates == null) {
			Trace.logError(encodedStrings[30], encodedStrings[36]);
			this.trySetSessionActive(false);
			throw new ExceptionRequestFailed();
		}
		Trace.logInfo(encodedStrings[29], encodedStrings[37]);
		try {
			SSLSocketFactory sslSocketFactory = SSLHelper.getSSLSocketFactory(clientKey, clientCertificates,
					trustedCertificates);
			// The host is passed as a textual IP address taken from getHostAddress.
			this.socket = SSLHelper.createSSLSocket(null, serverAddress.getHostAddress(), serverPort, timeout, ciphers,
					sslSocketFactory);
		} catch (IOException e) {
			Trace.logError(encodedStrings[35], encodedStrings[38], e);
			this.trySetSessionActive(false);
			throw e;
		} catch (ExceptionRequestFailed e) {
			Trace.logError(encodedStrings[33], encodedStrings[34], e);
			this.trySetSessionActive(false);
			throw e;
		}

		Trace.logInfo(encodedStrings[31], encodedStrings[39]);
		try {
			// With a read timeout set, a server that stops answering makes performRequest throw an
			// IOException. sendRequest treats that as a reason to reconnect.
			socket.setSoTimeout(timeout);
			this.session = new Adsap2Session(this.socket);
			this.session.startSession();
		} catch (IOException e) {
			// The original IOException is rethrown after cleanup, so the caller sees why
			// startSession failed.
			this.stopSession();
			throw e;
		}
	}

	/**
	 * The flag is cleared before the socket is closed. When no socket was ever opened, the null
	 * check skips the close and only the fields are reset.
	 */
	public synchronized void stopSession() throws ExceptionRequestFailed, IOException {
		Trace.logInfo(encodedStrings[43], encodedStrings[42]);
		this.trySetSessionActive(false);
		if (this.socket != null)
			this.socket.close();
		this.socket = null;
		this.session = null;
	}

	/**
	 * Each request method follows the same steps: build the request with its static factory, send
	 * it through sendRequest, then cast the reply. A reply of a different type raises
	 * ClassCastException at the cast.
	 */
	public Adsap2StatusReply setCertificates(X509Certificate requestPrivilegedCertificate,
			X509Certificate authorizationCertificate, PrivateKey privateKey) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[27], encodedStrings[26]);
		Adsap2SetCertificatesRequest request = Adsap2SetCertificatesRequest.createSetCertificatesRequest(
				requestPrivilegedCertificate, authorizationCertificate, privateKey);

		Trace.logInfo(encodedStrings[25], encodedStrings[24]);
		Adsap2StatusReply result = (Adsap2StatusReply) sendRequest(request);
		return result;
	}

	public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[22], encodedStrings[20]);
		Adsap2ClearCertificatesRequest request = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();

		Trace.logInfo(encodedStrings[21], encodedStrings[23]);
		Adsap2StatusReply result = (Adsap2StatusReply) sendRequest(request);
		return result;

	}

	public Adsap2PreauthorizeReply preAuthorize(X509Certificate certificate) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[10], encodedStrings[8]);
		Adsap2PreauthorizeRequest request = Adsap2PreauthorizeRequest.createPreauthorizeRequest(certificate);

		Trace.logInfo(encodedStrings[9], encodedStrings[11]);
		Adsap2PreauthorizeReply result = (Adsap2PreauthorizeReply) sendRequest(request);
		return result;
	}

	public Adsap2AuthorizeReply authorize(X509Certificate certificate) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[5], encodedStrings[3]);
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(certificate);

		Trace.logInfo(encodedStrings[2], encodedStrings[4]);
		Adsap2AuthorizeReply result = (Adsap2AuthorizeReply) sendRequest(request);
		return result;
	}

	/**
	 * This overload authorizes with a public key rather than a password, for the same username,
	 * hmac and command.
	 */
	public Adsap2AuthorizeReply authorize(String username, PublicKey keyPublic, String hmac, String[] command)

			throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[61], encodedStrings[62]);
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(username, keyPublic, hmac,
				command);

		Trace.logInfo(encodedStrings[60], encodedStrings[63]);
		Adsap2AuthorizeReply result = (Adsap2AuthorizeReply) sendRequest(request);
		return result;
	}

	public Adsap2AuthorizeReply authorize(String username, String password, String hmac, String[] command)
			throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[58], encodedStrings[59]);
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(username, password, hmac,
				command);

		Trace.logInfo(encodedStrings[57], encodedStrings[56]);
		Adsap2AuthorizeReply result = (Adsap2AuthorizeReply) sendRequest(request);
		return result;
	}

	/**
	 * Only an IOException from performRequest triggers a reconnect. For example, with maxRetries
	 * at 1: the first IOException leads to stopSession, then 0 < 1, so establishSession runs and
	 * numRetries becomes 1. A second IOException leads to stopSession again, then 1 < 1 is false,
	 * so the method throws. That gives at most maxRetries + 1 attempts.
	 */
	private Adsap2Message sendRequest(Adsap2Message request) throws ExceptionRequestFailed {
		// Make sure that a session has been established.
		Trace.logInfo(encodedStrings[54], encodedStrings[49]);
		if (this.session == null) {
			Trace.logError(encodedStrings[55], encodedStrings[50]);
			throw new ExceptionRequestFailed();
		}

		int numRetries = 0;
		while (true) {

			try {
				// Try to send the request.
				Adsap2Session current = this.session;
				if (current == null)
					throw new ExceptionRequestFailed();
				Adsap2Message result = current.performRequest(request);
				return result;
			} catch (IOException ioe) {
				Trace.logError(encodedStrings[48], encodedStrings[53], ioe);
			}

			// Try to reestablish the session.
			try {
				// Errors from stopSession are only logged, so the reconnect attempt still happens.
				this.stopSession();
			} catch (Exception e) {
				Trace.logError(encodedStrings[52], encodedStrings[46], e);
			}

			if (numRetries < maxRetries)
				try {
					this.establishSession();
					// The counter advances only after a successful reconnect. A failed
					// establishSession ends the loop at once with ExceptionRequestFailed.
					numRetries++;
				} catch (Exception e) {
					Trace.logError(encodedStrings[47], encodedStrings[51], e);
					throw new ExceptionRequestFailed();
				}
			else
				throw new ExceptionRequestFailed();

		}

	}

	static {
		// Integer.getInteger returns the default of 1 when the property is missing or is not a
		// decimal integer. Setting it to 0 turns off reconnecting in sendRequest.
		maxRetries = Integer.getInteger(xorToString(xorChars("")), 1).intValue();
	}

	/**
	 * Only a one-character input is altered, by XOR with a fixed value. Inputs of any other length
	 * are returned as their char array unchanged.
	 */
	private static char[] xorChars(String x) {
		char[] xorBuffer = x.toCharArray();
		if (xorBuffer.length == 1)
			xorBuffer[0] ^= 78;
		return xorBuffer;
	}

	/**
	 * Each character is XORed in place with one of five fixed values, chosen by its index mod 5,
	 * and the result is interned.
	 */
	private static String xorToString(char[] x) {
		int xorSize = x.length;
		char xorBuffer[] = x;
		for (int xorIndex = 0; xorIndex < xorSize; xorIndex++) {
			switch (xorIndex % 5) {
			case 0:
				xorBuffer[xorIndex] ^= 79;
				break;
			case 1:
				xorBuffer[xorIndex] ^= 127;
				break;
			case 2:
				xorBuffer[xorIndex] ^= 54;
				break;
			case 3:
				xorBuffer[xorIndex] ^= 63;
				break;
			default:
				xorBuffer[xorIndex] ^= 78;
			}
		}
		return (new String(xorBuffer)).intern();
	}
}

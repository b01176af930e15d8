/*
 * Owns the one process-wide SnmpDispatcher that requests go through, plus a shared DatagramSocket
 * and a timeout read once from a system property, 1000 ms when the property is unset. startup
 * creates the dispatcher only if none exists, and shutdown detaches it and then stops it. Both
 * methods are synchronized on the class, so they cannot interleave. request reads the dispatcher
 * field once. When no dispatcher exists it marks the request NORESOURCE and returns false without
 * sending it.
 */
package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ThreadSnmpService {
	public static final int MAX_DATAGRAM = 8192;
	public static final int SNMP_REQUEST_PORT = 161;
	public static final int SNMP_TRAP_PORT = 162;

	private static final String timeoutProperty = System.getProperties().getProperty(decodeString(decodeChars("")));
	/**
	 * A non-numeric property value makes Long.parseLong throw, which fails initialization of this
	 * class.
	 */
	private static final long timeoutMillis = (timeoutProperty != null) ? Long.parseLong(timeoutProperty) : 1000L;

	private static ThreadSnmpService instance = new ThreadSnmpService();

	private static volatile SnmpDispatcher listenerThread;

	private static DatagramSocket socket;

	/** Don't allow this to be instantiated */
	private ThreadSnmpService() {
	}

	public static ThreadSnmpService getInstance() {
		return instance;
	}

	public static synchronized void startup() throws SocketException {
		try {
			if (getInstance().listenerThread == null) {
				// Creating the dispatcher may fail with a SocketException,
				// which is passed on to the caller.
				getInstance().listenerThread = new SnmpDispatcher(null);
			}
		} catch (SocketException e) {
			throw e;
		}
	}

	public static synchronized void shutdown() {
		if (getInstance().listenerThread != null) {
			SnmpDispatcher lThread = getInstance().listenerThread;
			// The field is cleared before the wait, so request calls made during shutdown see null
			// and report NORESOURCE instead of reaching the stopping dispatcher.
			getInstance().listenerThread = null;

			// Any exception from stopping is ignored, so shutdown always ends with the field null.
			try {
				// Wait for the dispatcher thread to stop
				lThread.stopThreadAndWait(8000L);
			} catch (Exception e) {
			}
		}
	}

	public boolean request(SnmpRequest snmpRequestParam) {
		// The local copy keeps the null check and the call on the same dispatcher even if shutdown
		// clears the field in between.
		SnmpDispatcher lThread = getInstance().listenerThread;
		if (lThread == null) {
			snmpRequestParam.setErrorStatus(SnmpErrorStatus.NORESOURCE);
			return false;
		}
		return lThread.request(snmpRequestParam);
	}

	static DatagramSocket setSocket(DatagramSocket socket) {
		// The assignment's value is returned, so a caller can store the socket and use it in one
		// expression.
		return ThreadSnmpService.socket = socket;
	}

	static DatagramSocket getSocket() {
		return socket;
	}

	static long getTimeoutMillis() {
		return ThreadSnmpService.timeoutMillis;
	}

	// Decodes the obfuscated string constants.
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5d;
		}
		return chars;
	}

	private static String decodeString(char chars[]) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 76;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

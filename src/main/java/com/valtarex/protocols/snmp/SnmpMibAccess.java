/*
 * Adapts AbstractMibAccess to SNMP by passing every get, getNext and set of a variable binding
 * list to SnmpHelper, together with the peer given to the constructor. Loading the class starts
 * the shared ThreadSnmpService once. If that start throws a SocketException, the error is only
 * logged and class loading still completes.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

public class SnmpMibAccess extends AbstractMibAccess {
	private SnmpPeer m_peer;
	
	static {
		try {
			ThreadSnmpService.startup();
		} catch (SocketException e) {
		    // Only the log call reacts to the failure, so the constructor and all three operations
		    // stay callable even when no dispatcher was started.
		    Trace.logError(decodeString(decodeChars("")), decodeString(decodeChars("")), e);
		}
	}
	
	public SnmpMibAccess(SnmpPeer peer) {
		m_peer = peer;
	}
	
	@Override
	protected SnmpResponse get(VarBindList vbl) {
		return SnmpHelper.get(vbl, m_peer);
	}

	@Override
	protected SnmpResponse getNext(VarBindList vbl) {
        return SnmpHelper.getNext(vbl, m_peer);
	}

	@Override
	protected SnmpResponse set(VarBindList vbl) {
		return SnmpHelper.set(vbl, m_peer);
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
					key = 87;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 2;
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

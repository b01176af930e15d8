package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

/**
 * This exception indicates an error in a SNMP operation. It stores a SnmpResponse
 * object that was received from the agent.
 */
public class SnmpOperationException extends Exception {
	private SnmpResponse m_response;

	public static int debugLevel = 0;

	private static final String strings[] = { decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	/**
	 * Creates a new SnmpOperationException using the given message and cause.
	 * @param message message
	 * @param cause cause
	 */
	public SnmpOperationException(String message, Throwable cause) {
		super(buildMessage(message, null, cause), cause);
	}

    /**
     * Creates a new SnmpOperationException using the given message, response and cause.
     * @param message message
     * @param response response
     * @param cause cause
     */
    public SnmpOperationException(String message, SnmpResponse response, Throwable cause) {
        super(buildMessage(message, response, cause), cause);
        m_response = response;
    }

	/**
	 * Creates a new SnmpOperationException.
	 * @param message message
	 * @param err The SnmpResponse associated with this exception
	 */
	public SnmpOperationException(String message, SnmpResponse err) {
		super(buildMessage(message, err, null));
		m_response = err;
	}

	public SnmpResponse getSnmpResponse() {
		return m_response;
	}

	private static String buildMessage(String message, SnmpResponse response, Throwable cause) {
		String causeText = "";
		if (cause != null) {
			causeText = strings[7] + cause.getClass().getName() + strings[2] + cause.getMessage();
		}

		String responseText = "";
		if (response != null) {
			String statusText = strings[9];
			String varName = "";
			int varError = 0;

			// Use the response's varBindList and errorIndex to identify the failing variable.
			varError = response.getErrorIndex();
			VarBindList vbl = response.getVarBindList();
			if (vbl != null) {
				VarBind vb = null;
				try {
					vb = vbl.varbindAt(varError - 1);
				} catch (ExceptionInvalidIndex e1) {
				}
				if (vb != null) {
					varName = vb.getName();

					try {
						AsnObjectIdentifier vbOid = vb.getOidName();
						varName += "" + vbOid.getStringValue() + "";
					} catch (ExceptionNoValue e) {
						varName += strings[10];
					}
				} else {
					varName = strings[0];
				}
			} else {
				varName = strings[4];
			}

			responseText = strings[8] + response.getErrorStatus() + strings[3] + varError + strings[5] + varName;
		}

		return strings[1] + message + strings[6] + causeText + responseText;
	}

	// Decodes the obfuscated string constants.
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x74;
		}
		return chars;
	}

	private static String decodeString(char chars[]) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 51;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 116;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

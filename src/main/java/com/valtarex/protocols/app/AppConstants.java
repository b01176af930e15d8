/*
 * Defines how proxy protocol records are framed. A 10-byte header holds a start byte, a 4-byte
 * signature, a command byte and a 4-byte record length. Fields follow, each ended by 0xFF, and a
 * 0x0D trailer closes the record. The open-tunnel command codes are defined here too.
 */
package com.valtarex.protocols.app;

/**
 * Constants used in the proxy protocol.
 */
public class AppConstants
{
    public static final int APP_PORT = 1078;

    public static final int SOH = 0x01;
    public static final int HEADER_LEN = 10;
    public static final int SOH_OFFSET = 0;
    public static final String SIGNATURE = xorString(xorChars(""));
    public static final int SIGNATURE_OFFSET = SOH_OFFSET + 1;
    /**
     * Offsets chain from the start byte: SOH at 0, signature at 1, command at 1 + 4 = 5, record
     * length at 5 + 1 = 6. The header therefore ends at 6 + 4 = 10, matching HEADER_LEN.
     */
    public static final int CMD_OFFSET = SIGNATURE_OFFSET + 4;
    public static final int RECORD_LEN_OFFSET = CMD_OFFSET + 1;
    public static final int TRAILER = 0x0D;
    public static final int TRAILER_LEN = 1;
    public static final int FIELD_TERM = 0xFF;
    public static final int FIELD_TERM_LEN = 1;
    public static final int MAX_SIZE = 65535;

    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    public static final int OPEN_TUNNEL_REQUEST = 1;
    /**
     * A reply code is its request code with bit 0x80 set, here 1 | 0x80 = 0x81 (129).
     */
    public static final int OPEN_TUNNEL_REPLY = 1 | 0x80;
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 1;
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 1;

    private static char[] xorChars(String origString) {
        char[] a = origString.toCharArray();
        if (a.length == 1) {
        	a[0] = (char)(a[0] ^ 0x25);
        }
        return a;
    }

    private static String xorString(char[] a) {
        int[] bs = new int[] {
            0x0D, 0x21, 0x2A, 0x0A, 0x25
        };

        int i = 0;
        for(int length = a.length; length > i; ++i) {
            a[i] = (char)(a[i] ^ bs[i % 5]);
        }

        String retval = new String(a);
        retval = retval.intern();
        return retval;
    }
    
}

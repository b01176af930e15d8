/*
 * Defines the integer status codes of ASMP operations and maps each one to a message string. The
 * message table is built once, when the class loads: each literal goes through xorChars and then
 * decodeString. getErrorStatusMessage then picks a table slot with a fixed switch. The 25 codes
 * are spread over 0–6, 256–271 and 4096–4097, so each case names its slot explicitly, and slot
 * order does not follow code order. The table has 26 slots, and each is used exactly once,
 * counting the default.
 */
package com.valtarex.protocols.asmp;

/**
 * Error status codes of ASMP operations and their messages.
 */
public class AsmpErrorStatus{
    /**
     * Codes 0 to 6 have the same values as the SNMP error-status codes noError to noAccess.
     */
    public static final int NOERROR                        =   0;
    public static final int TOOBIG                         =   1;
    public static final int NOSUCHNAME                     =   2;
    public static final int BADVALUE                       =   3;
    public static final int READONLY                       =   4;
    public static final int GENERR                         =   5;
    public static final int NOACCESS                       =   6;
    /**
     * Codes 256 to 271 are a contiguous block of ASMP-specific errors, well above the SNMP range.
     */
    public static final int INVALID_REQUEST                = 256;
    public static final int APPLIANCE_ERROR                = 257;
    public static final int OUT_OF_MEMORY                  = 258;
    public static final int UNKNOWN_USER_PASSWORD          = 259;
    public static final int MAX_SESSIONS_ACTIVE            = 260;
    public static final int NO_USER_LOGGED_IN              = 261;
    public static final int FILE_ALREADY_OPEN_FOR_WRITE    = 262;
    public static final int FILE_NOT_OPEN_FOR_WRITE        = 263;
    public static final int FILE_ALREADY_OPEN_FOR_READ     = 264;
    public static final int FILE_NOT_OPEN_FOR_READ         = 265;
    public static final int FILE_NOT_OPEN                  = 266;
    public static final int FILE_NOT_FOUND                 = 267;
    public static final int LOCKED_USER                    = 268;
    public static final int USER_ACCESS_DENIED             = 269;
    public static final int AUTH_SERVER_ERROR              = 270;
    public static final int BAD_CA_CERT                    = 271;
    /**
     * AsmpSnmpHelper.sendRequest reports REQUEST_TIMEOUT when the session throws
     * ExceptionRequestFailed, whatever the actual cause was.
     */
    public static final int REQUEST_TIMEOUT                = 4096;
    public static final int BAD_REPLY                      = 4097;

    /**
     * Each element gets its own char array, which decodeString changes in place. Removing, adding
     * or reordering entries shifts the slots that the switch below selects, so every case index
     * must be kept in step with this list.
     */
    private static final String[] messages = { decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars(""))
                                             };

    /**
     * Return the error string for the specified error status.
     *
     * @param nErrorStatus the error status.
     * @return String the error string for the specified error status.
     */
    public static String getErrorStatusMessage(int nErrorStatus) {
        String lpszMessage;

        // The cases are not in code order, so the slot for a code must be read from its case. For
        // example, GENERR (5) maps to slot 0 and NOERROR (0) maps to slot 20.
        switch (nErrorStatus) {
            case TOOBIG:
                lpszMessage = messages[23];
                break;
            case NOSUCHNAME:
                lpszMessage = messages[16];
                break;
            case BADVALUE:
                lpszMessage = messages[14];
                break;
            case GENERR:
                lpszMessage = messages[0];
                break;
            case READONLY:
                lpszMessage = messages[5];
                break;
            case NOERROR:
                lpszMessage = messages[20];
                break;
            case INVALID_REQUEST:
                lpszMessage = messages[7];
                break;
            case APPLIANCE_ERROR:
                lpszMessage = messages[8];
                break;
            case OUT_OF_MEMORY:
                lpszMessage = messages[11];
                break;
            case UNKNOWN_USER_PASSWORD:
                lpszMessage = messages[19];
                break;
            case MAX_SESSIONS_ACTIVE:
                lpszMessage = messages[17];
                break;
            case NO_USER_LOGGED_IN:
                lpszMessage = messages[22];
                break;
            case FILE_ALREADY_OPEN_FOR_WRITE:
                lpszMessage = messages[15];
                break;
            case FILE_NOT_OPEN_FOR_WRITE:
                lpszMessage = messages[3];
                break;
            case FILE_ALREADY_OPEN_FOR_READ:
                lpszMessage = messages[9];
                break;
            case FILE_NOT_OPEN_FOR_READ:
                lpszMessage = messages[12];
                break;
            case FILE_NOT_OPEN:
                lpszMessage = messages[13];
                break;
            case FILE_NOT_FOUND:
                lpszMessage = messages[10];
                break;
            case LOCKED_USER:
                lpszMessage = messages[2];
                break;
            case AUTH_SERVER_ERROR:
                lpszMessage = messages[18];
                break;
            case BAD_CA_CERT:
                lpszMessage = messages[4];
                break;
            case USER_ACCESS_DENIED:
                lpszMessage = messages[21];
                break;
            case NOACCESS:
                lpszMessage = messages[25];
                break;
            case REQUEST_TIMEOUT:
                lpszMessage = messages[1];
                break;
            case BAD_REPLY:
                lpszMessage = messages[6];
                break;
            // Any code without a case, such as 7, 255 or 4098, gets the message in slot 24 instead
            // of an exception.
            default:
                lpszMessage = messages[24];

        }

        return lpszMessage;
    }


    /**
     * Only a string of exactly one char is changed, by XORing that char with 0x13. Empty and
     * longer strings come back unchanged. A one-char input is then XORed again by decodeString at
     * position 0 with 0x22, so its net change is XOR 0x31.
     */
    static private char[] xorChars(String s1) {
        char[] chars = s1.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }


    /**
     * XORs each char in place with a key that cycles through five values by position. Position i
     * uses key index i % 5, so i = 7 gives 7 % 5 = 2 and key 0x67. Because XOR undoes itself,
     * running the same cycle twice restores the input.
     */
    static private String decodeString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            int k;
            switch (i % 5) {
              case 0:
                k = 0x22;
                break;
              case 1:
                k = 0x54;
                break;
              case 2:
                k = 0x67;
                break;
              case 3:
                k = 0x21;
                break;
              default:
                k = 0x13;
                break;
            }
            chars[i] ^= k;
        }
        // intern returns the pooled instance, so equal messages share one String object.
        return new String(chars).intern();
    }
}

/*
 * Maps the two codes of messages sent by the appliance to their texts. The table of three strings
 * is built once, when the class loads, by xorChars followed by decodeString. getErrorStatusMessage
 * selects a slot by code: 1 gives slot 0, 2 gives slot 2, and any other code, for example 0 or 3,
 * gives slot 1.
 */
package com.valtarex.protocols.asmp;

/**
 * Codes of messages sent from the appliance and their texts.
 */
public class AsmpMessageCode{
    public static final int CONNECTION_REJECT                   =   1;
    public static final int CONNECTION_REBOOT                   =   2;

    private static final String[] messages = { decodeString(xorChars("")),
                                               decodeString(xorChars("")),
                                               decodeString(xorChars(""))
                                             };

    /**
     * Return the error string for the specified error status.
     *
     * @param nErrorCode the error status.
     * @return String the error string for the specified error status.
     */
    public static String getErrorStatusMessage(int nErrorCode) {
        String lpszMessage;

        switch (nErrorCode) {
                case CONNECTION_REJECT:
                    lpszMessage = messages[0];
                    break;
                case CONNECTION_REBOOT:
                    lpszMessage = messages[2];
                    break;
                default:
                    lpszMessage = messages[1];
        }

        return lpszMessage;
    }


    /**
     * Only a one-char string is changed, XORed with 0x45. decodeString then XORs it with 0x66, so
     * the net change is XOR 0x23.
     */
    static private char[] xorChars(String s1) {
       char[] chars = s1.toCharArray();
       if (chars.length == 1) {
           chars[0] ^= 0x45;
       }
       return chars;
    }


    /**
     * Key index i % 5 selects one of 0x66, 0x04, 0x77, 0x35 and 0x45. For example, position 8
     * gives 8 % 5 = 3 and key 0x35.
     */
    static private String decodeString(char[] chars) {
       for (int i = 0, j = chars.length; i < j; i++) {
          int k;
          switch (i % 5) {
            case 0:
              k = 0x66;
              break;
            case 1:
              k = 0x04;
              break;
            case 2:
              k = 0x77;
              break;
            case 3:
              k = 0x35;
              break;
            default:
              k = 0x45;
              break;
            }
		    chars[i] ^= k;
      }
      return new String( chars ).intern();
    }
}

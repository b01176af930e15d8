/*
 * Carries a format number that a variable binding rejected. getMessage builds its text on each
 * call from messageParts[1], then messageParts[0], then the number in decimal. The parts are
 * computed once when the class loads.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidFormat extends Exception
{
    public ExceptionVarBindInvalidFormat(int nFormat)
    {
        super();
        m_nFormat = nFormat;
    }
    /**
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        StringBuffer strbuffer = new StringBuffer();
        strbuffer.append(messageParts[1]);
        strbuffer.append(messageParts[0]);
        // StringBuffer.append(int) writes decimal digits, so format -1 ends the message with "-1".
        strbuffer.append(m_nFormat);
        return strbuffer.toString();
    }

    private int m_nFormat;
    
   private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            // Only a single-character input is changed, XORed with 0x1d. Longer input is returned
            // as its plain character array.
            key[0] ^= 0x1d;
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'#', '#', 'A', '\t', 0x1d};
        int keyLen = keyPattern.length;
        int encLen = enc.length;
        for(int i = 0; i < encLen; i++) {
            enc[i] ^= keyPattern[i % keyLen];
        }
        return new String(enc).intern();
    }

    static private final String messageParts[] =
         {xorDecode(toCharKey("")),
          xorDecode(toCharKey(""))
    };
}

package com.valtarex.protocols.snmp;

public class ExceptionBadEnumValue extends Exception
{
    public ExceptionBadEnumValue(String szValue)
    {
        super();
        m_szEnumValue = szValue;
    }
    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        StringBuffer sbuffer = new StringBuffer();
        sbuffer.append(messageParts[1]);
        sbuffer.append(messageParts[0]);
        sbuffer.append(m_szEnumValue);
        return sbuffer.toString();
    }

    String m_szEnumValue;
    private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            key[0] ^= '5';
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'8', 'O', 'q', '\u000B', '5'};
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

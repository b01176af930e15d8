package com.valtarex.protocols.snmp;

public class ExceptionAsnBadValue extends Exception
{

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        return messageText;
    }

    private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            key[0] ^= 0x7B;
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'\u0010', 'h', '\u000F', 't', '{'};
        int keyLen = keyPattern.length;
        int encLen = enc.length;
        for(int i = 0; i < encLen; i++) {
            enc[i] ^= keyPattern[i % keyLen];
        }
        return new String(enc).intern();
    }
    static private final String messageText = xorDecode(toCharKey(""));
}

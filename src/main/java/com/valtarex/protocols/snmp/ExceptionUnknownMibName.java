/*
 * Reports a MIB object name that could not be resolved. The name is stored at construction, and
 * getMessage builds the text on each call as messageParts[1], then messageParts[0], then the name.
 * Both parts are fixed strings computed once during class initialization.
 */
package com.valtarex.protocols.snmp;

public class ExceptionUnknownMibName extends Exception
{
    public ExceptionUnknownMibName(String szMibObject) {
        super();
        m_szMibObject = szMibObject;
    }
    @Override
    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append(messageParts[1]);
        sb.append(messageParts[0]);
        // StringBuffer appends a null name as the text "null", so getMessage does not fail when
        // the constructor was given null.
        sb.append(m_szMibObject);
        return sb.toString();
    }

    String m_szMibObject;
    private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            key[0] ^= '\\';
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'}', 'G', 'T', 'Q', '\\'};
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

/*
 * Carries a syntax code that a variable binding could not accept. getMessage joins
 * messageParts[0], messageParts[1] and the code, in that order. This is the reverse of the part
 * order used by ExceptionUnknownMibName and the other VarBind exceptions.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindIncompatibleSyntax extends Exception
{
    public ExceptionVarBindIncompatibleSyntax(int nSyntax)
    {
        super();
        m_nSyntax = nSyntax;
    }

    @Override
    public String getMessage()
    { 
        StringBuffer strbuffer = new StringBuffer();
        strbuffer.append(messageParts[0]);
        strbuffer.append(messageParts[1]);
        // The int is appended in decimal, so syntax 4 ends the message with "4" and a negative
        // code keeps its minus sign.
        strbuffer.append(m_nSyntax);
        return strbuffer.toString();
    }


    private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            key[0] ^= '&';
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'\t', '\023', '\002', 'a', '&'};
        int keyLen = keyPattern.length;
        int encLen = enc.length;
        for(int i = 0; i < encLen; i++) {
            enc[i] ^= keyPattern[i % keyLen];
        }
        return new String(enc).intern();
    }
    /**
     * The code is kept only for getMessage and has no getter.
     */
    private int m_nSyntax;
    static private final String messageParts[] =
         {xorDecode(toCharKey("")),
         xorDecode(toCharKey("")
    )};
}

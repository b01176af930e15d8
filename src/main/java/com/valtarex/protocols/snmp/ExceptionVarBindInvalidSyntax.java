/*
 * Carries a syntax code judged invalid for a variable binding. getMessage rebuilds its text on
 * each call as messageParts[1], then messageParts[0], then the code in decimal. The two parts are
 * fixed strings computed once in static initialization.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidSyntax extends Exception
{

	public ExceptionVarBindInvalidSyntax(int nInvalidSyntax)
	{
		super();
		m_nInvalidSyntax = nInvalidSyntax;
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
		// The int overload of append writes the code in decimal, so code 70 adds "70".
		strbuffer.append(m_nInvalidSyntax);
		return strbuffer.toString();
	}

	private int m_nInvalidSyntax;

    private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            // Only a single-character input is changed, XORed with 0x12. Longer input is left as
            // is.
            key[0] ^= '\u0012';
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'.', '>', '|', '\003', '\u0012'};
        int keyLen = keyPattern.length;
        int encLen = enc.length;
        for(int i = 0; i < encLen; i++) {
            enc[i] ^= keyPattern[i % keyLen];
        }
        return new String(enc).intern();
    }
    static private final String messageParts[] = 
    {xorDecode(toCharKey("")),
     xorDecode(toCharKey(""))};
}

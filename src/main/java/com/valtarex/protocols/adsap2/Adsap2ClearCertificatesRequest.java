/*
 * Request message for command id 2 that must carry no fields. isValid accepts it only when it has
 * zero fields. isReplyValid accepts a reply only when it is non-null, has command id 130, and
 * passes its own isValid check. The factory builds a field-less instance, and log texts come from
 * a static table decoded at class load by the two private helpers at the end.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

public class Adsap2ClearCertificatesRequest extends Adsap2Message
{
    private static final String messages[] = { decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")),
                                               decodeStatic(decodeStaticStr("")), };

    protected Adsap2ClearCertificatesRequest()
    {
        // Command id 2 matches the case in the request handler that casts to this type.
        super(2, null);
    }

    protected Adsap2ClearCertificatesRequest(Vector fields)
    {
        super(2, fields);
    }

    @Override
    public boolean isValid()
    {
        boolean valid = false;
        final int len = 0;
        // With len at zero, a request with even one field logs an error and is rejected.
        if(getNumberOfFields() > len)
        {
            Trace.logError(messages[1], messages[0]);
            valid = false;
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
        Trace.logInfo(messages[2], messages[6]);
        if(reply == null)
        {
            Trace.logError(messages[3], messages[4]);
            return false;
        }
        // A reply with id 131, for example, logs that id and is rejected without its contents
        // being checked.
        if(reply.getCommandId() != 130)
        {
            Trace.logError(messages[7],
                           messages[5] + reply.getCommandId() + "");
            return false;
        }
        else
        {
            return reply.isValid();
        }
    }

    public static Adsap2ClearCertificatesRequest createClearCertificatesRequest()
    {
        return new Adsap2ClearCertificatesRequest();
    }
	
	private static char[] decodeStaticStr(String inputStr)      {
		char inputChar[] = inputStr.toCharArray();
		// A one-character input is XORed with 0x1F first; longer inputs go straight to
		// decodeStatic, whose key repeats every five positions by index modulo 5.
		if (inputChar.length == 1) inputChar[0] ^= 0x1F;
		return inputChar;
	}
    
    private static String decodeStatic(char decodeChar[])     {
		int inputLength = decodeChar.length;
		for (int i = 0; i < inputLength; i++) {
			String key = "";
			switch (i%5) {
			case 0:  key += "n" ; break;
			case 1:  key += "N" ; break;
			case 2:  key += "S" ; break;
			case 3:  key += "Q" ; break;
			default: key += "\037" ; break;
			}
			decodeChar[i] = (char) (decodeChar[i] ^ key.charAt(0));
		}
		return new String(decodeChar).intern();
	}		
}

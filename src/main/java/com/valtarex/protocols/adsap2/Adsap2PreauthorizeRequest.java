/*
 * Builds and checks the preauthorize request message. createPreauthorizeRequest rejects a null
 * certificate, wraps it as field 1, and passes the list with code 3 to Adsap2Message. isValid
 * requires field 1, and getSessionCertificate reads it back. isReplyValid accepts only a non-null
 * reply with command id 131 that also passes its own isValid.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2PreauthorizeRequest extends Adsap2Message
{ 
	/**
	 * Built once when the class loads; the logging calls below use these entries by index, so
	 * reordering them changes which text each log uses.
	 */
	private static final String[] STRINGS = {decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	protected Adsap2PreauthorizeRequest(Vector fields)
	{
		super(3, fields);
	}	
	
	/**
	 * Retrieve the session certificate
	 * 
	 * @return certificate
	 * @throws ExceptionRequestFailed
	 */
	public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}
	
	/**
	 * Is this a valid message?
	 * 
	 * @return valid
	 */
	@Override
	public boolean isValid()
	{
		if (isFieldAvailable(1) == false)
		{
			Trace.logError(STRINGS[8], STRINGS[9]);
			return false;
		}
		
		return true;
	}

	/**
	 * Examine the given reply for validity
	 * 
	 * @param reply Reply Message
	 * 
	 * @return valid
	 */
	@Override
	public boolean isReplyValid(Adsap2Message reply)
	{
		Trace.logInfo(STRINGS[5], STRINGS[3]);
		
		if (reply == null) 
		{
			Trace.logError(STRINGS[6], STRINGS[2]);
			return false;
		}
		
		// Any other command id fails here before the reply's own checks run, even if that reply is
		// otherwise a valid message.
		if (reply.getCommandId() != 131)
		{
			Trace.logError(STRINGS[4], STRINGS[7] + reply.getCommandId() + "");
			return false;
		}
		
		return reply.isValid();
	}

	/**
	 * Create a new preauthorize request message.
	 * 
	 * @param sessionCert Session Certificate
	 * 
	 * @return Preauthorize Request Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate sessionCert) throws ExceptionRequestFailed
	{
		Vector fields;
		
		try
		{
			if (sessionCert == null) 
			{
				Trace.logError(STRINGS[1], STRINGS[0]);
				throw new ExceptionRequestFailed();
			}
		} 
		catch (ExceptionRequestFailed e) 
		{
			throw e;
		}
		
		fields = new Vector();
		// Field id 1 is the same id that isValid and getSessionCertificate read, so the three must
		// stay in step.
		fields.add(MessageField.createMessageFieldX509Cert(1, sessionCert));
		
		return new Adsap2PreauthorizeRequest(fields);
	}

	private static char[] toChars(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 0x47;
		}
		return cs;
	}

	private static String decode(char[] cs)
	{
		int length = cs.length;
		char[] cs1 = cs;
		// XORs each char in place with a key picked by position modulo 5, so index 7 uses key 104
		// (7 % 5 = 2); intern() makes equal results share one String.
		for (int i = 0; (length = length) > i; i++)
		{
			char[] cs2 = cs1;
			int i1 = i;
			char c = cs2[i1];
			int i2;
			switch (i % 5)
			{
				case 0:
					i2 = 116;
					break;
				case 1:
					i2 = 1;
					break;
				case 2:
					i2 = 104;
					break;
				case 3:
					i2 = 111;
					break;
				default:
					i2 = 71;
					break;
			}
			cs2[i1] = (char) (c ^ i2);
		}
		return new String(cs1).intern();
	}

}

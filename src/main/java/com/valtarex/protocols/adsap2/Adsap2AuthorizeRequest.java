/*
 * Builds and checks authorize requests (command id 4) in two shapes. One carries only an X.509
 * certificate in field 1. The other carries a username in field 2, a public key in field 3 or a
 * password in field 4, an hmac in field 5, and the command's words from field 6 up. The public
 * overloads check their own arguments and pass both credential forms to one private builder.
 * isReplyValid accepts only a valid reply with command id 132.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2AuthorizeRequest extends Adsap2Message
{
	protected Adsap2AuthorizeRequest(Vector fields)
	{
		super(4, fields);
	}

	/**
	 * Is this a valid message?  It carries either a certificate, or a username,
	 * a public key or password, and an hmac.
	 * 
	 * @return valid
	 */
	@Override
	public boolean isValid()
	{
		// The certificate alone makes the request valid, whatever else is present.
		if (isFieldAvailable(1))
		{
			return true;
		}

		// The command words are not part of validity, so a request built from an empty command
		// array passes.
		return isFieldAvailable(2) && (isFieldAvailable(3) || isFieldAvailable(4)) && isFieldAvailable(5);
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
		if (reply == null || reply.getCommandId() != 132)
		{
			return false;
		}

		return reply.isValid();
	}

	/**
	 * Create a new authorize request message.
	 * 
	 * @param certificate Certificate
	 * 
	 * @return Authorize Request Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate certificate) throws ExceptionRequestFailed
	{
		Vector fields;

		if (certificate == null)
		{
			throw new ExceptionRequestFailed();
		}

		fields = new Vector();
		fields.add(MessageField.createMessageFieldX509Cert(1, certificate));

		return new Adsap2AuthorizeRequest(fields);
	}

	/**
	 * Create a new authorize request message.
	 * 
	 * @param username Username
	 * @param keyPublic Public Key
	 * @param hmac HMAC
	 * @param command Command, one field for each word
	 * 
	 * @return Authorize Request Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey keyPublic, String hmac,
			String[] command) throws ExceptionRequestFailed
	{
		if (keyPublic == null)
		{
			throw new ExceptionRequestFailed();
		}

		// A null key is rejected here, before a field is made from it.
		return createAuthorizeRequest(username, MessageField.createMessageFieldPublicKey(3, keyPublic), hmac, command);
	}

	/**
	 * Create a new authorize request message.
	 * 
	 * @param username Username
	 * @param password Password
	 * @param hmac HMAC
	 * @param command Command, one field for each word
	 * 
	 * @return Authorize Request Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, String password, String hmac,
			String[] command) throws ExceptionRequestFailed
	{
		// The password goes straight into field 4, with no check of its own here.
		return createAuthorizeRequest(username, MessageField.createMessageFieldUTF(4, password), hmac, command);
	}

	private static Adsap2AuthorizeRequest createAuthorizeRequest(String username, MessageField credential, String hmac,
			String[] command) throws ExceptionRequestFailed
	{
		Vector fields;

		// A null command is rejected, while an empty array simply adds no command fields.
		if (command == null)
		{
			throw new ExceptionRequestFailed();
		}

		fields = new Vector();
		fields.add(MessageField.createMessageFieldUTF(2, username));
		fields.add(credential);
		fields.add(MessageField.createMessageFieldUTF(5, hmac));
		// Each word takes the next tag: the command {"a", "b"} gives field 6 holding "a" and field
		// 7 holding "b".
		for (int i = 0; i < command.length; i++)
		{
			fields.add(MessageField.createMessageFieldUTF(6 + i, command[i]));
		}

		return new Adsap2AuthorizeRequest(fields);
	}
}

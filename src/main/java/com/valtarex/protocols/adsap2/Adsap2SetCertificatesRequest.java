/*
 * Builds set certificates requests (command id 1). Field 1 holds a request privileged certificate,
 * field 2 an authorization certificate and field 3 a private key. A request is valid only with all
 * three. It accepts as its reply only a valid message with command id 129, as
 * Adsap2StatusReply.createSetCertificatesReply makes.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2SetCertificatesRequest extends Adsap2Message
{
	protected Adsap2SetCertificatesRequest(Vector fields)
	{
		super(1, fields);
	}

	/**
	 * Is this a valid message?
	 * 
	 * @return valid
	 */
	@Override
	public boolean isValid()
	{
		return isFieldAvailable(1) && isFieldAvailable(2) && isFieldAvailable(3);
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
		// The id is checked before validity, so a valid reply to another command is still refused.
		if (reply == null || reply.getCommandId() != 129)
		{
			return false;
		}

		return reply.isValid();
	}

	/**
	 * Create a new set certificates request message.
	 * 
	 * @param requestPrivilegedCertificate Request Privileged Certificate
	 * @param authorizationCertificate Authorization Certificate
	 * @param privateKey Private Key
	 * 
	 * @return Set Certificates Request Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2SetCertificatesRequest createSetCertificatesRequest(X509Certificate requestPrivilegedCertificate,
			X509Certificate authorizationCertificate, PrivateKey privateKey) throws ExceptionRequestFailed
	{
		Vector fields;

		// All three arguments are required; any null fails before a field is built.
		if (requestPrivilegedCertificate == null || authorizationCertificate == null || privateKey == null)
		{
			throw new ExceptionRequestFailed();
		}

		fields = new Vector();
		fields.add(MessageField.createMessageFieldX509Cert(1, requestPrivilegedCertificate));
		fields.add(MessageField.createMessageFieldX509Cert(2, authorizationCertificate));
		fields.add(MessageField.createMessageFieldPrivateKey(3, privateKey));

		return new Adsap2SetCertificatesRequest(fields);
	}
}

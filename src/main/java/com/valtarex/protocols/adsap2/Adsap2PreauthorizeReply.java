package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2PreauthorizeReply extends Adsap2Message
{
	protected Adsap2PreauthorizeReply(Vector fields)
	{
		super(131, fields);
	}

	/**
	 * Is this a valid message?
	 * 
	 * @return valid
	 */
	@Override
	public boolean isValid()
	{
		return isFieldAvailable(1);
	}

	/**
	 * Create a new preauthorize reply message.
	 * 
	 * @param status Status
	 * 
	 * @return Preauthorize Reply Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int status) throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, status));

		return new Adsap2PreauthorizeReply(fields);
	}
}

package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2AuthorizeReply extends Adsap2Message
{
	protected Adsap2AuthorizeReply(Vector fields)
	{
		super(132, fields);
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
	 * Create a new authorize reply message.
	 * 
	 * @param status Status
	 * 
	 * @return Authorize Reply Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2AuthorizeReply createAuthorizeReply(int status) throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, status));

		return new Adsap2AuthorizeReply(fields);
	}
}

/*
 * Status reply with command id 131, carrying the one status field built by statusFields, which
 * Adsap2StatusReply.isValid requires.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
	protected Adsap2PreauthorizeReply(Vector fields)
	{
		super(131, fields);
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
		// The status is written as a short in field 1.
		return new Adsap2PreauthorizeReply(statusFields(status));
	}
}

/*
 * Status reply with command id 132, the id that Adsap2AuthorizeRequest.isReplyValid requires; its
 * single status field comes from statusFields.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2AuthorizeReply extends Adsap2StatusReply
{
	protected Adsap2AuthorizeReply(Vector fields)
	{
		super(132, fields);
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
		// The status is carried as a short in field 1.
		return new Adsap2AuthorizeReply(statusFields(status));
	}
}

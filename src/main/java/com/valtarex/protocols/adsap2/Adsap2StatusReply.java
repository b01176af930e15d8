/*
 * Base for replies whose only content is a status. isValid requires field 1, and statusFields
 * builds that one-field list. The factory methods here make the set certificates and clear
 * certificates replies directly, while subclasses supply the authorize ids.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2StatusReply extends Adsap2Message
{
	protected Adsap2StatusReply(int commandId, Vector fields)
	{
		super(commandId, fields);
	}

	/**
	 * Is this a valid message?
	 * 
	 * @return valid
	 */
	@Override
	public boolean isValid()
	{
		// Only the presence of the status field is checked, not whether its value means success or
		// error.
		return isFieldAvailable(1);
	}

	/**
	 * The one field of a status reply: the status.
	 * 
	 * @param status Status
	 * 
	 * @return Fields
	 * 
	 * @throws ExceptionRequestFailed
	 */
	protected static Vector statusFields(int status) throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		// A single field with tag 1, the same tag that isValid looks for.
		fields.add(MessageField.createMessageFieldShort(1, status));

		return fields;
	}

	/**
	 * Create a new set certificates reply message (129).
	 * 
	 * @param status Status
	 * 
	 * @return Status Reply Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2StatusReply createSetCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2StatusReply(129, statusFields(status));
	}

	/**
	 * Create a new clear certificates reply message (130).
	 * 
	 * @param status Status
	 * 
	 * @return Status Reply Message
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2StatusReply createClearCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2StatusReply(130, statusFields(status));
	}
}

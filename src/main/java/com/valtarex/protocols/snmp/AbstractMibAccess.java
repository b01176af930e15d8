/*
 * Declares the get, get-next and set operations that a subclass implements, each taking a
 * VarBindList and returning an SnmpResponse.
 */
package com.valtarex.protocols.snmp;

/**
 * Access to the MIB of a device: the SNMP operations, over the transport
 * that a subclass gives.
 */
public abstract class AbstractMibAccess {
	public static int controlFlag;

	protected abstract SnmpResponse get(VarBindList vbl);

	protected abstract SnmpResponse getNext(VarBindList vbl);

	protected abstract SnmpResponse set(VarBindList vbl);
}

/*
 * Holds an SNMP reply's variable bindings, error status and error index, all set only in the
 * constructor. hasError counts any nonzero status, TIMEOUT and NORESOURCE included, as an error.
 */
package com.valtarex.protocols.snmp;

public class SnmpResponse {
	private VarBindList varBindList = null;
	private int errorStatus;
	private int errorIndex;

	public SnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex) {
		this.varBindList = varBindList;
		this.errorStatus = errorStatus;
		this.errorIndex = errorIndex;
	}

	public VarBindList getVarBindList() {
		return varBindList;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public int getErrorIndex() {
		return errorIndex;
	}

	public boolean hasError() {
		return errorStatus != 0;
	}
}

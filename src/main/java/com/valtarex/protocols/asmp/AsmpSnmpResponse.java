package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * Object to store SnmpResponse coming in from the ASMP protocol.
 */
public class AsmpSnmpResponse extends SnmpResponse {

    public AsmpSnmpResponse(VarBindList varBinds, int errorStatus, int errorIndex) {
        super(varBinds, errorStatus, errorIndex);
    }

    @Override
    public boolean hasError() {
        return getErrorStatus() != AsmpErrorStatus.NOERROR;
    }
}

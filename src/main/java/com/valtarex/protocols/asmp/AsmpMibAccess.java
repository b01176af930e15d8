/*
 * Adapts AbstractMibAccess to one ASMP session. get, getNext and set pass their var binds and the
 * stored session to AsmpSnmpHelper. The helper sends them through the session as SNMP GET (160),
 * GET-NEXT (161) or SET (163) requests.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.AbstractMibAccess;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpMibAccess extends AbstractMibAccess {
    private ThreadAsmpSession session;

    public AsmpMibAccess(ThreadAsmpSession session) {
        this.session = session;
    }

    @Override
    protected SnmpResponse get(VarBindList varBinds) {
        return AsmpSnmpHelper.get(varBinds, session);
    }

    @Override
    protected SnmpResponse getNext(VarBindList varBinds) {
        return AsmpSnmpHelper.getNext(varBinds, session);
    }

    @Override
    protected SnmpResponse set(VarBindList varBinds) {
        return AsmpSnmpHelper.set(varBinds, session);
    }

    public ThreadAsmpSession getSession() {
        return session;
    }
}

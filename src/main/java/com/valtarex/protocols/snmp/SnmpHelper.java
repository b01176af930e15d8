/*
 * Each public method picks the community and the PDU type. sendRequest builds an SnmpRequest with
 * the peer's address, timeout and retry count, hands it to the shared ThreadSnmpService, and reads
 * the outcome as soon as request returns.
 */
package com.valtarex.protocols.snmp;

/**
 * SNMP get, get-next and set requests to a peer, through ThreadSnmpService,
 * which must have been started.
 */
public class SnmpHelper {
	public static SnmpResponse get(VarBindList vbl, SnmpPeer peer) {
		// PDU types: 160 for get, 161 for get-next, 163 for set; only set uses the write
		// community.
		return sendRequest(vbl, peer, peer.getCommunity(), 160);
	}

	public static SnmpResponse getNext(VarBindList vbl, SnmpPeer peer) {
		return sendRequest(vbl, peer, peer.getCommunity(), 161);
	}

	public static SnmpResponse set(VarBindList vbl, SnmpPeer peer) {
		return sendRequest(vbl, peer, peer.getWriteCommunity(), 163);
	}

	private static SnmpResponse sendRequest(VarBindList vbl, SnmpPeer peer, String community, int type) {
		SnmpRequest request = new SnmpRequest(vbl, peer.getAddress(), community, type,
			peer.getTimeout(), peer.getRetryCount());
		ThreadSnmpService.getInstance().request(request);
		VarBindList list = null;
		// Without a response the list stays null, but the error status and index are still copied
		// from the request.
		if (request.isResponseAvailable())
			list = request.getVarBindList();
		return new SnmpResponse(list, request.getErrorStatus(), request.getErrorIndex());
	}

	private SnmpHelper() {
	}
}

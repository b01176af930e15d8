/*
 * Runs a loop that blocks on the shared SNMP socket and decodes each datagram as an SNMP message
 * carrying a response PDU. It builds a GetResponse from the request id, error status, error index
 * and variable bindings, then queues it. The dispatcher takes responses from that queue through
 * remove(). A datagram that fails to decode is logged and dropped, and the loop carries on with
 * the next one.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

class SnmpResponseReceiver extends ThreadContinuous {
	BlockingQueue responses = new BlockingQueue(); 
	private static final String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	SnmpResponseReceiver() {
		super(0L);
		Trace.logInfo(strings[20], strings[19]);
	}
	/**
	 * Waits up to ThreadSnmpService.getTimeoutMillis() for a queued response. If the queue rejects
	 * the wait with ExceptionInvalidArgument, this is turned into ExceptionNoValue, so the caller
	 * treats it the same as no response.
	 */
	public GetResponse remove() throws InterruptedException, ExceptionNoValue {
		try {
			return (GetResponse) responses.remove(ThreadSnmpService.getTimeoutMillis());
		} catch (ExceptionInvalidArgument e) {
			Trace.logError(strings[1], strings[0] + e.getMessage());
			throw new ExceptionNoValue();
		}
	}
	protected void performTask() { 
		try {
			Assert.isNotEventDispatchThread();
			// A fresh buffer each pass, so a response already queued never shares bytes with the
			// next datagram. A datagram larger than MAX_DATAGRAM is truncated by the socket.
			byte[] buffer = new byte[ThreadSnmpService.MAX_DATAGRAM];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// block for incoming response
			ThreadSnmpService.getSocket().receive(packet);
			Trace.logInfo(strings[17], strings[14]);  
			// The stream covers the whole buffer, not just packet.getLength() bytes. How far it is
			// read is set by the lengths encoded in the message.
			byte[] data = packet.getData();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// decode SNMP message (48 = SEQUENCE, 2 = INTEGER, 4 = OCTET STRING, 6 = OID, 162 = response PDU)
			int tag = AsnObject.decodeTag(dis);
			// The outer SNMP message must be a SEQUENCE. Anything else is logged and skipped.
			if (tag != 48) {
				Trace.logError(strings[15], strings[6]);
				return;
			}
			int contentLength = AsnObject.decodeLength(dis);
			AsnSequence snmpMessage = new AsnSequence();
			snmpMessage.decodeValue(dis, contentLength);
			// Fields are taken by position together with the tag they should have: version,
			// community, then the response PDU. Version and community are read here but not used
			// further.
			AsnInteger32 version = (AsnInteger32)snmpMessage.asnobjectAt(0, 2);
			AsnOctetString community = (AsnOctetString)snmpMessage.asnobjectAt(1, 4);
			AsnSequence responsePdu = (AsnSequence)snmpMessage.asnobjectAt(2, 162);
			AsnInteger32 requestId = (AsnInteger32)responsePdu.asnobjectAt(0, 2);
			AsnInteger32 errorStatus = (AsnInteger32)responsePdu.asnobjectAt(1, 2);
			AsnInteger32 errorIndex = (AsnInteger32)responsePdu.asnobjectAt(2, 2);
			AsnSequence varBindSequence = (AsnSequence)responsePdu.asnobjectAt(3, 48);
			VarBindList varBindList = new VarBindList();
			for (int i=0; i<varBindSequence.size(); i++) {
				// Each variable binding is a SEQUENCE holding an OID followed by its value.
				AsnSequence var = (AsnSequence) varBindSequence.asnobjectAt(i, 48);
				AsnObjectIdentifier oid = (AsnObjectIdentifier) var.asnobjectAt(0, 6);
				AsnObject val = var.asnobjectAt(1, 0);
				VarBind varBind = new VarBind(oid, val);
				varBindList.addVarBind(varBind);
			}
			GetResponse response = new GetResponse(varBindList, requestId.getIntegerValue(), errorStatus.getIntegerValue(),
				errorIndex.getIntegerValue());
			Trace.logInfo(strings[8], strings[16] + response.getRequestId() + strings[12]); 
			// Only a fully decoded response reaches the queue that the dispatcher reads.
			responses.add(response);
		} catch (ExceptionSnmpInvalidMessage e) {
			Trace.logError(strings[13], strings[9] + e.getMessage());
		} catch (NoSuchElementException e) {
			Trace.logError(strings[5], strings[4] + e.getMessage());
		} catch (IOException e) {
			Trace.logError(strings[10], strings[18] + e.getMessage());
		} catch (Exception e) {
			Trace.logError(strings[11], strings[7] + e.getMessage());
		}
	}
	/**
	 * Only logs. Closing the socket is left to the dispatcher's cleanup.
	 */
	protected void cleanup() { 
		try {
			Trace.logInfo(strings[2], strings[3]);
		}
		catch (Exception e) {
		}
	}
                    
private static char[] toXorChars(String s) {
char[] c = s.toCharArray();
if (c.length==1) c[0]^=0x62;
return c;
}
    
private static String decodeString(char[] c) {
for(int i=0,l=c.length;i<l;i++) {
switch (i%5) {
case 0: c[i]^=0x38;
break;
case 1: c[i]^=0x23;
break;
case 2: c[i]^=0x2f;
break;
case 3: c[i]^=0x46;
break;
default: c[i]^=0x62;
break;
}
}
return new String(c).intern();
}
                
}

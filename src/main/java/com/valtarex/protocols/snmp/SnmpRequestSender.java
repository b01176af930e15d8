package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * An instance of this class runs in a thread.  It waits for SNMP requests
 * to be placed into a BlockingQueue.  It takes the next SNMP request from
 * the head of this queue, builds an ASN.1 message, and transmits the ASN.1
 * message to a remote SNMP agent over UDP/IP.
 * 
 */
class SnmpRequestSender extends ThreadContinuous
{
	/**
	 * Instances of SnmpRequest are added to this queue.
	 */
	BlockingQueue requestQueue = new BlockingQueue();

	/**
	 * Construct an instance and call the base class constructor ThreadContinuous(long) 
	 * to make this instance runnable in a new thread.  The instance takes
	 * SnmpRequest objects from the BlockingQueue as they are added.
	 */
	SnmpRequestSender() {
		super(0);
		Trace.logInfo(encodedStrings[2], encodedStrings[3]);
	}

	/**
	 * Adds one SnmpRequest object to the BlockingQueue, from which this
	 * instance takes it for transmission.
	 * @param aSnmpRequest is the SnmpRequest object to transmit.
	 */
	public synchronized void addRequest(SnmpRequest aSnmpRequest) {
		Trace.logInfo(encodedStrings[6], encodedStrings[4] +
			aSnmpRequest.getRequestId() + encodedStrings[5]);
		this.requestQueue.add(aSnmpRequest);
	}

	/**
	 * Take one SnmpRequest object at a time from the head of the queue,
	 * and transmit it as an ASN.1 SNMP request message to an SNMP agent
	 * running on a remote device.  The queue is waited on with the
	 * timeout of the SNMP service.
	 */
	protected void performTask() {
		try {
			// Do not allow this thread to run in the Java event dispatch thread (EDT).
			Assert.isNotEventDispatchThread();

			// 1.  Take an SnmpRequest object from the empty or partially empty queue, or
			// wait until one is added to the queue.  This synchronizes operation of this
			// thread with each caller's thread using addRequest().
			SnmpRequest nextSnmpRequest = (SnmpRequest)this.requestQueue.remove(
				ThreadSnmpService.getTimeoutMillis());
			Trace.logInfo(encodedStrings[14], encodedStrings[23] +
				nextSnmpRequest.getRequestId() + encodedStrings[24]);

			// This first Sequence object is the entire SNMP message, which consists of 
			// the version field, the community string, and the request PDU.
			AsnSequence snmpMessage = new AsnSequence();
			snmpMessage.add(new AsnInteger32(0));
			snmpMessage.add(new AsnOctetString(nextSnmpRequest.getCommunity()));

			// Create the request PDU Sequence and add it to the snmpMessage.
			AsnSequence requestPduSequence = new AsnSequence(nextSnmpRequest.getRequestType());
			requestPduSequence.add(new AsnInteger32(nextSnmpRequest.getRequestId()));
			requestPduSequence.add(new AsnInteger32(0));  // snmpErrorStatus
			requestPduSequence.add(new AsnInteger32(0));  // errorIndex
			snmpMessage.add(requestPduSequence);

			// Create the varbind list Sequence and add it to the requestPduSequence.
			AsnSequence varbindListSequence = new AsnSequence();
			requestPduSequence.add(varbindListSequence);
			VarBindList varBindList = nextSnmpRequest.getVarBindList();

			// Build the varbind list, which indicates the information that we want
			// to get from or set on the remote SNMP agent.
			for (int indexVarbind = 0; indexVarbind < varBindList.size(); ++indexVarbind) {
				AsnSequence varbindSequence = new AsnSequence();
				varbindListSequence.add(varbindSequence);
				VarBind varBind = varBindList.varbindAt(indexVarbind);
				varbindSequence.add(varBind.getOidName());
				Trace.logInfo(encodedStrings[8], encodedStrings[18] +
					nextSnmpRequest.getRequestId() + encodedStrings[7] + 
					varBind.getOidName().getStringValue());
				varbindSequence.add(varBind.getAsnObject());
			}

			// The snmpMessage is now complete.  Serialize it into a ByteArrayOutputStream.  
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			snmpMessage.encodeTag(dataOutputStream);
			AsnSequence.encodeLength(dataOutputStream, snmpMessage.getSizeOfValueField());
			snmpMessage.encodeValue(dataOutputStream);
			byte[] snmpMessageByteArray = byteArrayOutputStream.toByteArray();

			// Create a DatagramPacket with the snmpMessageByteArray.
			// The well-known UDP port number for SNMP is 161.
			DatagramPacket sendDatagramPacket = new DatagramPacket(snmpMessageByteArray, snmpMessageByteArray.length,
				nextSnmpRequest.getAddress(), ThreadSnmpService.SNMP_REQUEST_PORT);
			Trace.logInfo(encodedStrings[15], encodedStrings[21] + nextSnmpRequest.getRequestId());

			// Send the DatagramPacket and return successfully.
			ThreadSnmpService.getSocket().send(sendDatagramPacket);

		} catch (ExceptionNoValue e) {
		} 
		catch (IOException e) {
			Trace.logError(encodedStrings[13], encodedStrings[19] + e.getMessage());
		}
		catch (ExceptionSnmpInvalidMessage e) {
			Trace.logError(encodedStrings[16], encodedStrings[20] + e.getMessage());
		}
		catch (ExceptionInvalidIndex e) {
			Trace.logError(encodedStrings[12], encodedStrings[9] + e.getMessage());
		}
		catch (ExceptionInvalidArgument e) {
			Trace.logError(encodedStrings[17], encodedStrings[10] + e.getMessage());
		}
		catch (Exception e) {
			Trace.logError(encodedStrings[11], encodedStrings[22] + e.getMessage());
		}
	}

	/**
	 * Cleanup the resources held by this object.
	 */
	protected void cleanup() {
		try {
			Trace.logInfo(encodedStrings[1], encodedStrings[0]);
		} catch (Exception ignore) {
		}
	}

	private static final String[] encodedStrings = {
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
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars(""))
	};

    private static char[] toXorChars(String s) {
    	char chars[] = s.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x16;
    	}
    	return chars;
    }

    private static String decodeString(char encodedChars[]) {
        for (int i = 0, len = encodedChars.length; i < len ; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 99; break;
                case 1: key = 34; break;
                case 2: key = 39; break;
                case 3: key = 26; break;
                default: key = 22; break;
            }
            encodedChars[i] = (char)(encodedChars[i] ^ key);
        }
        return new String(encodedChars).intern();
    }
}

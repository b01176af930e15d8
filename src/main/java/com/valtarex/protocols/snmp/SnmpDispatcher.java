/*
 * Sends SNMP requests and matches responses back to the callers waiting on them. The constructor
 * opens the shared datagram socket and then starts the sender, the receiver and this dispatcher as
 * low-priority daemon threads. A caller's request() adds the request to the shared requests list,
 * hands it to the sender, then waits on the request's monitor. This thread's loop takes decoded
 * responses from the receiver and wakes the caller whose request id matches. Shutdown in cleanup()
 * must stop the sender, close the socket and only then stop the receiver.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

class SnmpDispatcher extends ThreadContinuous {
	BlockingQueue requests;
	SnmpRequestSender sender;
	SnmpResponseReceiver receiver;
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
   
	private SnmpDispatcher() throws SocketException {
		super(0L);
		// The socket must be set before the receiver starts, because its loop reads from
		// ThreadSnmpService.getSocket().
		ThreadSnmpService.setSocket(new DatagramSocket());
		requests = new BlockingQueue();
		sender = new SnmpRequestSender();
		sender.setPriority(Thread.MIN_PRIORITY);
		sender.setDaemon(true);
		sender.setName(strings[33]);
		sender.start();
		receiver = new SnmpResponseReceiver();
		receiver.setPriority(Thread.MIN_PRIORITY);
		receiver.setDaemon(true);
		receiver.setName(strings[31]);
		receiver.start();
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(true);
		setName(strings[29]);
		start();
		Trace.logInfo(strings[30], strings[32]);
	}
	/**
	 * Each pass waits for one response, up to ThreadSnmpService.getTimeoutMillis().
	 * ExceptionNoValue means nothing arrived, so the pass ends quietly and the loop polls again.
	 */
	protected void performTask() {
		try {
			Assert.isNotEventDispatchThread();
			GetResponse response = receiver.remove();
			Trace.logInfo(strings[35], strings[36] + response.getRequestId() + strings[37]);
			dispatchResponse(response);
		} catch (ExceptionNoValue e) { 
		} catch (InterruptedException e) {
			Trace.logError(strings[34], strings[38]);  
		}			  
	}
	/**
	 * Locks the requests list so that adds and removals in request() cannot shift indices during
	 * the scan. Only the first request with a matching id gets the response. A response with no
	 * matching request, for example one that arrives after its caller gave up, is dropped.
	 */
	private void dispatchResponse(GetResponse response) {
		synchronized (requests) {
			for (int i=0; i<requests.size(); i++) {
				SnmpRequest request = (SnmpRequest) requests.elementAt(i);
				if (request.getRequestId() != response.getRequestId())
					continue;
				// The response is set and notify is called under the request's own monitor, the
				// same one request() waits on, so the waiter sees the response when it wakes.
				synchronized (request) {
					request.setResponse(response);
					request.notify();
				}
				break;
			}
		}
	}
	/**
	 * Returns true once a response is set. Otherwise it sends getRetries()+1 times in all before
	 * failing: with retries = 2 the loop runs for retry 0, 1 and 2, which is three sends. It must
	 * be added to requests before the first send so that dispatchResponse can find it.
	 */
	public boolean request(SnmpRequest request) { 
		Assert.isNotEventDispatchThread();
		requests.add(request); 
		int retry = 0;
		do {
			if (retry > 0)
				Trace.logInfo(strings[14], strings[2] + request.getRequestId() + strings[12] + retry);
			sender.addRequest(request);
			try { 
				synchronized (request) { 
					Trace.logInfo(strings[8], strings[19] + request.getRequestId());
					// Checking before waiting keeps a response that arrived right after the send
					// from being missed, since dispatchResponse sets it under this same monitor.
					if (!request.isResponseAvailable())
						request.wait(request.getTimeout());
					// wait can return on timeout or on a spurious wakeup, so the response is
					// checked again here and not taken for granted.
					if (request.isResponseAvailable()) {
						requests.removeElement(request);
						Trace.logInfo(strings[15], strings[10] + request.getRequestId() + strings[0] + request.getErrorStatus() + strings[1] + request.getErrorIndex()); 
						return true;
					}
					Trace.logInfo(strings[17], strings[9] + request.getRequestId() + strings[4]);
				} 
			} catch (InterruptedException e) { 
				// Restores the interrupt flag and stops retrying. The request then falls through
				// to the TIMEOUT status below.
				Trace.logError(strings[11], strings[16]);  
				Thread.currentThread().interrupt();
				break;
			} catch (IllegalArgumentException e) { 
				Trace.logError(strings[7], strings[18]);  
			} catch (IllegalMonitorStateException e) { 
				Trace.logError(strings[5], strings[3]);  
			}
		} while (retry++ < request.getRetries());
		// Removed so that a late reply with the same id can no longer be matched to this request.
		requests.removeElement(request);
		Trace.logError(strings[13], strings[20] + request.getRequestId() + strings[6]);
		request.setErrorStatus(SnmpErrorStatus.TIMEOUT);
		return false;
	}
	/**
	 * Order matters: closing the socket makes the receiver's blocking receive fail, so the
	 * receiver can stop within its short wait. Any exception during shutdown is ignored.
	 */
	protected void cleanup() { 
		try {
			Assert.isNotEventDispatchThread();
			Trace.logInfo(strings[26], strings[21]);
			Trace.logInfo(strings[28], strings[22]);
			sender.stopThreadAndWait(8000L);
			Trace.logInfo(strings[27], strings[25]);
			ThreadSnmpService.getSocket().close();
			Trace.logInfo(strings[23], strings[24]);
			receiver.stopThreadAndWait(1000L);
		}
		catch (Exception e) {
		}
	}
	SnmpDispatcher(SnmpSessionTag tag) throws SocketException { this(); }
                    
private static char[] toXorChars(String s) {
char[] c = s.toCharArray();
if (c.length==1) c[0]^=0x1f;
return c;
}
    
private static String decodeString(char[] c) {
for(int i=0,l=c.length;i<l;i++) {
switch (i%5) {
case 0: c[i]^=0x5d;
break;
case 1: c[i]^=0x1f;
break;
case 2: c[i]^=0x18;
break;
case 3: c[i]^=0x64;
break;
default: c[i]^=0x1f;
break;
}
}
return new String(c).intern();
}
                
}

package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

/**
 * The receive helper thread for ThreadAsmpSession. Handles the 
 * reception of incoming messages. 
 * Incoming messages are stored in a queue.
 */
public class ThreadAsmpRx extends ThreadContinuous 
{
    public static final long MSGLOOP_SLEEP_TIME = 5;

    private int sequence;
    
    /**
     * The queue that contains incoming messages. 
     */
    private BlockingQueue queue;
    
    /**
     * The data input stream.
     */
    private DataInputStream input;

    private boolean connected;
    private ThreadAsmpSession session;
    static ResourceBundle messages = ResourceBundle.getBundle(decode(toChars("")));

    /**
     * Construct ThreadAsmpRx.
     * @param session -  the owning ThreadAsmpSession object.  
     * @param input - the input stream that incoming messages are read from.
     */
    ThreadAsmpRx(ThreadAsmpSession session, DataInputStream input)
    {
    	super(MSGLOOP_SLEEP_TIME);
    	sequence = 0;
        queue = new BlockingQueue();
        this.input = null;
        connected = false;
        this.session = null;

        Trace.logFine(strings[2], strings[0]);

    	// Set thread name
    	
    	String s = session.getTargetAddress().toString();
    	setName(strings[1] + s + "");
    	
    	// Set input stream
    	
    	this.input = input;
    	this.session = session;
        connected = true;
    }
    
    /**
     * Retrieve the next incoming request.
     * Waits up to one second for a request.
     * @return the next incoming request.
     */
    AsmpRequest nextRequest() throws ExceptionNoValue
    {
        try
        {
            return (AsmpRequest) queue.remove(1000);                
        }
        catch (ExceptionInvalidArgument iae) 
        {
            Trace.logError(strings[3], iae.getMessage(), iae);
            throw new ExceptionNoValue();
        }                                                                     
    }

    /*
     * Reads one incoming message and posts it into the queue of
     * incoming messages. The queue is used as a storage medium between
     * the background thread and the foreground thread that receives
     * incoming messages.
     */
    protected void performTask() 
    {
    	try
    	{ 
            Trace.logFine(strings[43], strings[24]);
                       
            // Read the first byte from input stream.
            
            int soh = input.readByte();
            if (soh != Asmp.SOH)
            	return;
            
            Trace.logFine(strings[12], strings[40]);
            Trace.logFine(strings[31], strings[32]);

            // Four bytes of header marker, checked against the expected value

            byte[] markerBytes = new byte[4];
            input.readFully(markerBytes, 0, 4);
            String marker = new String(markerBytes);
            Trace.logFine(strings[27], strings[19] + marker);
            if (!marker.equalsIgnoreCase(strings[6]))
            {
            	Trace.logError(strings[8], strings[28]);
            	return;
            }

            Trace.logFine(strings[16], strings[18]);
            
            // Two bytes in the sequence number

            int sequence = input.readUnsignedShort();
            Trace.logFine(strings[11], strings[35] + sequence); 
            
            Trace.logFine(strings[13], strings[26]);

            // One byte in the command id.
            
            int commandID = input.readUnsignedByte();
            Trace.logFine(strings[42], strings[22] + commandID); 
            
            // Prepare to read the data from the network stream.
            
            Trace.logFine(strings[17], strings[29]);
            
            int length = input.readInt();
            Trace.logFine(strings[25], strings[7] + length); 
            
            // Do NOT allow a packet to be larger than an arbitrary size
            
            if(length > Asmp.MAX_SIZE)
            {
            	// Invalid Length, Do NOT allow this error to continue
            	
            	Trace.logError(strings[20], strings[36]);
            	return;
            }
            
            Trace.logFine(strings[30], strings[4]); 
            byte[] data = new byte[length];
            input.readFully(data, 0, data.length);

            Trace.logFine(strings[5], strings[21]);
            Trace.logFine(strings[23], strings[34]);
            
            // Read another byte, should be the end of the message marker
            
            int eom = input.readByte();
            if(eom != Asmp.TERMINATOR)
            {
            	Trace.logError(strings[41], strings[14] + eom);
            	return;
            }

            Trace.logFine(strings[39], strings[37]);
            
            // Create a new AsmpRequest and store the data.
            
            AsmpRequest request = new AsmpRequest(data, commandID, sequence);
            
            AsnOctetString aos2 = new AsnOctetString(data);
            Trace.logFine(strings[10], strings[38] + aos2.getStringValue()); 
            // Queue the data to the foreground thread.
            queue.add(request);
            	
    	}                                                  
    	catch (Exception ex)
    	{
	    	Trace.logFine(strings[9], strings[15] + ex.getMessage());

	    	// Notify registered observers.
	    	session.notifyObserverConnectionLost(messages.getString(strings[33]));
	    	if(session.isSslConnection() && session.isBackwardCompatible() && 
	    				!session.isSessionSetupComplete())
	    	{
	    		return;
	    	}

			// Stop the receive thread and drop the input stream.
			
    		input = null;
    		connected = false;
    		stopThread();
    	}
    }

    protected void cleanup()
    {
        try 
        {
            Trace.logFine(strings[45], strings[44]);
        }
        catch(Exception e)
        {

        }
    }
    
    public boolean isConnected()
    {
        return (connected);
    }
    
    private static final String[] strings =
    {
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars(""))
    };

    private static char[] toChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
        {
            cs[0] ^= 0xe;
        }
        return cs;
    }

    // Undoes the XOR encoding of the string table.
    private static String decode(char[] cs)
    {
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 14;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}

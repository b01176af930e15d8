package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The transmit helper thread for ThreadAsmpSession. Handles the transmission
 * of outgoing messages. Outgoing messages are stored in 
 * a queue, fetched from the queue and transmitted across a network stream.
 */
public class ThreadAsmpTx extends ThreadContinuous 
{
    /**
     * The queue that contains outgoing messages. 
     */
    private BlockingQueue queue;
    
    /**
     * Whether messages may still be queued for sending.
     * Cleared once writing to the output stream has failed.
     */
    private boolean running;
    
    /**
     * The data output stream.
     */
    private OutputStream output;
    
    /**
     * Construct ThreadAsmpTx.
     * @param label -  Thread label that is used for debugging purposes.  
     * @param  output - the output stream that outgoing messages are written to.
     */
    ThreadAsmpTx(String label, OutputStream output)
    {                         
        super(ThreadAsmpRx.MSGLOOP_SLEEP_TIME);
        queue = new BlockingQueue();
        running = true;
        this.output = null;
    
        Trace.logFine(strings[0], strings[2]);

        // Set thread name
            
    
        setName(strings[1] + label + "");
        
        // Set output stream
        
        this.output = output;

    }
    
    /**
     * Queue a message for transmission across the output stream.
     * @param request - message to be sent.
     * @throws IOException if the transmit thread is not running.
     */
    void send(AsmpRequest request) throws IOException 
    {    
            if (!running)
                    throw new IOException();
            queue.add(request);
    }

    protected void performTask() 
    {
        AsmpRequest request;
        
        try 
        {                
        
            try 
            {
                    // Fetch next command
                    
                    request = (AsmpRequest) queue.remove(1000);
        
                    // Build network byte array
                    
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(bytesOut);
                    
                    // Write start of header
                    
                    dataOut.writeByte(Asmp.SOH);
                    
                    // Write header marker
                    
                    dataOut.writeBytes(strings[6]);
                    
                    // Write sequence number
                    
                    dataOut.writeShort(request.getSequence());
                    
                    // Write command id
                    
                    dataOut.writeByte(request.getCommandID());
                    
                    // Write data length and data
                    
                    byte[] data = request.getData();
                    
                    dataOut.writeInt(data.length);
                    
                    dataOut.write(data);
                    
                    // Write eom (end of message) marker
                    
                    dataOut.writeByte(Asmp.TERMINATOR);
                                        
                    // Send data
                    
                    byte [] writeData = bytesOut.toByteArray();
                    AsnOctetString aos2 = new AsnOctetString(data);
                    Trace.logFine(strings[10], strings[5] + aos2.getStringValue());                       
                    output.write(writeData);
                    output.flush();	
               }
            catch (ExceptionInvalidArgument iae) 
            { 
                    // Program logic error. Should not occur.
                    Trace.logError(strings[8], iae.getMessage());     
            }
            catch (ExceptionNoValue e)
            {
                    // Nothing to send; wait for the next call.
            }
        }
        catch (IOException ioe) 
        {                                                         
            Trace.logError(strings[9], strings[7] + ioe.getMessage() );
            
            // Disable future attempts to write to the output socket,
            // since the socket is no longer writable
            
            output = null;
            running = false;
            stopThread();

        }
}
    protected void cleanup()
    {
        try 
        {
            Trace.logFine(strings[3], strings[4]);
        }
        catch(Exception e)
        {

        }
    }


    private static final String[] strings =
    {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    private static char[] toChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
        {
            cs[0] ^= 0x3c;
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
                    key = 65;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 60;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}

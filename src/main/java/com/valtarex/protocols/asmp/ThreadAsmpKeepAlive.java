/*
 * Periodically probes an ASMP session with a keep-alive request and reports a lost connection when
 * the probe fails. The constructor passes a fixed 60000 period to ThreadContinuous, which calls
 * performTask. Each call encodes tagged fields, sends them through the session under a fresh
 * sequence number, and parses the status from the reply data read back from the same request
 * object. A NOERROR or INVALID_REQUEST status ends the call quietly. A failed send, missing reply
 * data, any other status, an I/O error or ExceptionRequestFailed each notify the session's
 * observer that the connection was lost.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ThreadAsmpKeepAlive extends ThreadContinuous
{

    /**
     * Shared with the session: it supplies sequence numbers, sending, the send property and the
     * observer notification.
     */
    final ThreadAsmpSession session;

    ThreadAsmpKeepAlive(ThreadAsmpSession session)
    {
        super(60000L);
        this.session = session;
    }

    protected void performTask()
    {

        // Starting value, left in place when the reply carries no status field.
        int status = AsmpErrorStatus.BAD_REPLY;

        try
        {
            // Build the keep-alive request payload
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            // Each field is a tag byte, a two-byte length (2 here) and a two-byte value; the
            // interval and timeout values are fixed.
            dataOut.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_INTERVAL);
            dataOut.writeShort(2);
            dataOut.writeShort(60);
            dataOut.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_TIMEOUT);
            dataOut.writeShort(2);
            dataOut.writeShort(120);
            // Ends the field list, matching the terminator the reply loop stops on.
            dataOut.writeByte(Asmp.FIELD_TERM);
            byte payload[] = bytesOut.toByteArray();
            AsmpRequest asmprequest = new AsmpRequest(payload, Asmp.KEEP_ALIVE_REQUEST, ThreadAsmpSession.nextSequence(session));
            Trace.logFine(strings[10], strings[22]);
            // Any nonzero result counts as a send failure; the third argument is an int property
            // read from the session.
            if(ThreadAsmpSession.sendRequest(session, asmprequest, session.getIntProperty(strings[23], strings[2])) != 0)
            {
                Trace.logError(strings[4], strings[18]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.messages.getString(strings[13]));
                return;
            }
            // The reply is read from the same request object that was sent.
            byte data[] = asmprequest.getData();
            if(data == null)
            {
                Trace.logError(strings[24], strings[12]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.messages.getString(strings[1]));
                return;
            }
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            // Walk the tagged fields of the reply up to the end tag (255);
            // tag 1 carries the status, every other field is skipped
            while(true)
            {
                // If the data ends before the terminator, this throws EOFException, which reaches
                // the IOException handler and reports the connection lost.
                int tag = dataIn.readUnsignedByte();
                if (tag == Asmp.FIELD_TERM)
                    break;
                if (tag == Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS)
                {
                    // The status field's declared length is read but ignored, and the status is
                    // always read as two bytes; a later status field overwrites an earlier one.
                    dataIn.readUnsignedShort();
                    status = dataIn.readUnsignedShort();
                    continue;
                }
                // For example, a field with length 4 consumes exactly its four value bytes, so the
                // next read lands on the following tag.
                int length = dataIn.readUnsignedShort();
                byte[] skipped = new byte[length];
                dataIn.readFully(skipped);
            }
            Trace.logFine(strings[7], strings[5] + status);
            if (status == AsmpErrorStatus.NOERROR)
            {
                Trace.logFine(strings[6], strings[15]);
                return;
            }
            // A rejected keep-alive is only logged and does not tear the session down.
            if (status == AsmpErrorStatus.INVALID_REQUEST)
            {
                Trace.logFine(strings[8], strings[20]);
                return;
            }
            Trace.logError(strings[11], strings[9]);
            session.notifyObserverConnectionLost(ThreadAsmpSession.messages.getString(strings[14]));
        }
        catch(IOException ioexception)
        {
            Trace.logError(strings[3], strings[16]);
            session.notifyObserverConnectionLost(ThreadAsmpSession.messages.getString(strings[17]));
        }
        catch(ExceptionRequestFailed exceptionrequestfailed)
        {
            Trace.logError(strings[0], strings[21] + exceptionrequestfailed.getMessage());
            session.notifyObserverConnectionLost(ThreadAsmpSession.messages.getString(strings[19]));
        }
    }

    private static final String[] strings =
    {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))
    };

    private static char[] toChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
        {
            cs[0] ^= 0x1d;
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
                    key = 20;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 29;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}

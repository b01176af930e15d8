/*
 * Keeps one ASMP session with an appliance, and is itself the thread that hands replies to waiting
 * requests. startSession connects with retries, starts rx, tx and this thread, and sends session
 * setup. For SSL it replaces the helpers with new ones over an SSL socket on the same connection.
 * It then sends version and starts a keep-alive. Each request gets a sequence number and waits in
 * pending until performTask finds the reply with that number. Message bodies are tagged fields
 * closed by an end tag, built by fields and read by readFields.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.ExceptionSnmpInvalidMessage;
import com.valtarex.protocols.snmp.GetResponse;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocketFactory;

/**
 * A session with an appliance over ASMP. Requests are written through a
 * ThreadAsmpTx; this thread takes the replies from a ThreadAsmpRx and hands
 * each to the request of the same sequence number. An SSL session is set up
 * in plain TCP and taken over to SSL on the same connection.
 */
public class ThreadAsmpSession extends ThreadContinuous
{
    static int controlFlag;

    static ResourceBundle messages = ThreadAsmpRx.messages;

    /**
     * Values of sessionStatus, handed out by getSessionStatus; AsmpKeySessionFactory treats
     * anything other than 2 as unusable.
     */
    private static final int STATUS_CLOSED = 0;
    private static final int STATUS_OPENING = 1;
    private static final int STATUS_UP = 2;
    private static final int STATUS_LOST = 3;

    private InetAddress targetAddress;
    private boolean ssl;
    private int timeoutMillis;
    private int retries;
    private int retryDelay;

    private PrivateKey privateKey = null;
    private X509Certificate clientCertificate = null;
    private X509Certificate trustedCertificate = null;
    private String username = null;

    /**
     * Volatile because other threads read it through getSessionStatus while the caller and this
     * thread change it.
     */
    private volatile int sessionStatus = STATUS_CLOSED;
    /**
     * Set once session setup and any SSL switch are done, before the version request, and read
     * through isSessionSetupComplete.
     */
    private volatile boolean sessionSetupComplete = false;
    private int sequence = 0;

    /**
     * The requests waiting for their replies, by sequence number.
     */
    private Hashtable pending = new Hashtable();

    private Socket socket = null;
    /**
     * Volatile because startStreams replaces it during the SSL switch while performTask, on this
     * thread, reads it.
     */
    private volatile ThreadAsmpRx rx = null;
    private ThreadAsmpTx tx = null;
    private ThreadAsmpKeepAlive keepAlive = null;

    public ThreadAsmpSession(InetAddress target, boolean ssl, int timeoutMillis, int retries, int retryDelay)
    {
        super(ThreadAsmpRx.MSGLOOP_SLEEP_TIME);
        this.targetAddress = target;
        this.ssl = ssl;
        this.timeoutMillis = timeoutMillis;
        this.retries = retries;
        this.retryDelay = retryDelay;
    }

    /**
     * Connects to the appliance and sets the session up: session setup (and
     * SSL where asked), then version.
     * @return true when the session is up, false when the appliance refused
     * a step or did not reply in time.
     * @throws IOException when no connection can be made.
     */
    public boolean startSession() throws IOException
    {
        // The status stays at opening until every step succeeds.
        sessionStatus = STATUS_OPENING;
        socket = connect();
        // During an SSL session's setup the receive thread must give way to
        // the handshake, so its reads may not block for good.
        if (ssl)
            socket.setSoTimeout(1000);
        // The helpers and this thread start before the first request, because its reply can arrive
        // only through rx and performTask.
        startStreams();
        start();
        try
        {
            int connType = ssl ? Asmp.SESSION_SETUP_SSL_CONNECTION : Asmp.SESSION_SETUP_TCP_CONNECTION;
            // A nonzero status, a timeout or a missing status field ends setup with false. The
            // socket and threads stay open, so the caller must stop the session.
            if (statusRequest(Asmp.SESSION_SETUP_REQUEST, fields(Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE, shortValue(connType), 0, null),
                    Asmp.SESSION_SETUP_REPLY_FIELD_STATUS) != 0)
                return false;
            if (ssl)
            {
                // The plain helpers are told to stop, and the method waits up to timeoutMillis for
                // the old reader to end before the handshake reads from the same socket.
                rx.stopThread();
                tx.stopThread();
                rx.join(timeoutMillis);
                SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(privateKey,
                        new X509Certificate[] { clientCertificate }, new X509Certificate[] { trustedCertificate });
                // The SSL socket is made from the already connected plain socket, so SSL runs on
                // the same TCP connection and port.
                socket = SSLHelper.createSSLSocket(socket, targetAddress.getHostAddress(), Asmp.ASMP_PORT, timeoutMillis,
                        factory.getDefaultCipherSuites(), factory);
                // With the handshake done, reads may block indefinitely again.
                socket.setSoTimeout(0);
                startStreams();
            }
            sessionSetupComplete = true;
            if (statusRequest(Asmp.VERSION_REQUEST, fields(Asmp.VERSION_REQUEST_FIELD_CLIENT_VERSION, stringValue(Asmp.ASMP_VERSION), 0, null),
                    Asmp.VERSION_REPLY_FIELD_STATUS) != 0)
                return false;
        }
        catch (ExceptionRequestFailed e)
        {
            // ExceptionRequestFailed here means there was no transmit helper to send with.
            return false;
        }
        catch (InterruptedException e)
        {
            // rx.join can throw this; it becomes an InterruptedIOException to fit the IOException
            // signature.
            throw new InterruptedIOException();
        }
        sessionStatus = STATUS_UP;
        keepAlive = new ThreadAsmpKeepAlive(this);
        keepAlive.start();
        return true;
    }

    /**
     * Logs in with a username and password.
     * @return true when the appliance accepted them.
     */
    boolean login(String username, String password) throws IOException
    {
        try
        {
            // Status 0 means acceptance; any other status, a timeout, a missing status field or a
            // missing transmit helper gives false.
            return statusRequest(Asmp.LOGIN_REQUEST, fields(Asmp.LOGIN_REQUEST_FIELD_USERNAME, stringValue(username),
                    Asmp.LOGIN_REQUEST_FIELD_PASSWORD, stringValue(password)), Asmp.LOGIN_REPLY_FIELD_STATUS) == 0;
        }
        catch (ExceptionRequestFailed e)
        {
            return false;
        }
    }

    /**
     * Logs out of a session that is up.
     * @throws ExceptionRequestFailed when the appliance did not confirm.
     */
    public void logout() throws ExceptionRequestFailed
    {
        // A session that is not up is left as it is, and nothing is sent.
        if (sessionStatus != STATUS_UP)
            return;
        // The status is set to closed before the request, so it stays closed even when the
        // appliance does not confirm, and a second call sends nothing.
        sessionStatus = STATUS_CLOSED;
        try
        {
            if (statusRequest(Asmp.LOGOUT_REQUEST, fields(0, null, 0, null), Asmp.LOGOUT_REPLY_FIELD_STATUS) != 0)
                throw new ExceptionRequestFailed();
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Sends an SNMP get (160), get-next (161) or set (163) request and
     * sets the reply into it.
     * @return the error status of the reply.
     * @throws ExceptionRequestFailed when the request could not be sent or no reply came in time.
     */
    public int snmpRequest(SnmpRequest request) throws ExceptionRequestFailed
    {
        try
        {
            // The varbinds go out as one sequence of (name, value) sequences, encoded as tag,
            // length, then value.
            AsnSequence list = new AsnSequence();
            VarBindList varBinds = request.getVarBindList();
            for (int i = 0; i < varBinds.size(); i++)
            {
                AsnSequence varBind = new AsnSequence();
                varBind.add(varBinds.varbindAt(i).getOidName());
                varBind.add(varBinds.varbindAt(i).getAsnObject());
                list.add(varBind);
            }
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            list.encodeTag(dataOut);
            AsnObject.encodeLength(dataOut, list.getSizeOfValueField());
            list.encodeValue(dataOut);
            // Field tag 0 leaves the username field out when no user is set.
            byte[] data = fields(Asmp.SNMP_REQUEST_FIELD_VARBIND, bytesOut.toByteArray(),
                    username != null ? Asmp.SNMP_REQUEST_FIELD_USERNAME : 0, username != null ? stringValue(username) : null);

            // Types 163 and 161 select set and get-next; every other type is sent as a get.
            int commandID = request.getRequestType() == 163 ? Asmp.SNMP_SET_REQUEST
                    : request.getRequestType() == 161 ? Asmp.SNMP_GETNEXT_REQUEST : Asmp.SNMP_GET_REQUEST;
            AsmpRequest asmpRequest = new AsmpRequest(data, commandID, nextSequence(this));
            // A timeout, or a missing transmit helper, fails the request instead of returning a
            // status.
            if (sendRequest(asmpRequest, timeoutMillis) != 0)
                throw new ExceptionRequestFailed();

            Hashtable reply = readFields(asmpRequest.getData());
            byte[] varBindField = (byte[]) reply.get(new Integer(Asmp.SNMP_REPLY_FIELD_VARBIND));
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(varBindField));
            // The outer tag is read and skipped; the length that follows bounds the value that is
            // decoded.
            AsnObject.decodeTag(dataIn);
            AsnSequence replyList = new AsnSequence();
            replyList.decodeValue(dataIn, AsnObject.decodeLength(dataIn));
            VarBindList replyVarBinds = new VarBindList();
            for (int i = 0; i < replyList.size(); i++)
            {
                // Each reply varbind must be a sequence whose first element is the name and whose
                // second is the value.
                AsnSequence varBind = (AsnSequence) replyList.asnobjectAt(i, 48);
                replyVarBinds.addVarBind(new VarBind((AsnObjectIdentifier) varBind.asnobjectAt(0, 6), varBind.asnobjectAt(1, 0)));
            }
            int errorStatus = intValue((byte[]) reply.get(new Integer(Asmp.SNMP_REPLY_FIELD_ERROR_STATUS)));
            request.setResponse(new GetResponse(replyVarBinds, request.getRequestId(), errorStatus,
                    intValue((byte[]) reply.get(new Integer(Asmp.SNMP_REPLY_FIELD_ERROR_INDEX)))));
            // A nonzero error status is returned, not thrown; the response is set into the request
            // either way.
            return errorStatus;
        }
        catch (IOException | ExceptionInvalidIndex | ExceptionNoValue e)
        {
            throw new ExceptionRequestFailed();
        }
        catch (ExceptionSnmpInvalidMessage e)
        {
            return AsmpErrorStatus.BAD_REPLY;
        }
        catch (ExceptionRequestFailed e)
        {
            // ExceptionRequestFailed is unchecked, so without this catch the RuntimeException
            // catch below would turn it into BAD_REPLY.
            throw e;
        }
        catch (RuntimeException e)
        {
            // a reply field missing or of another type
            return AsmpErrorStatus.BAD_REPLY;
        }
    }

    /**
     * Takes the next incoming message and hands it to the request of the
     * same sequence number; a broadcast that ends the connection marks the
     * session lost.
     */
    protected void performTask()
    {
        try
        {
            // rx hands over incoming messages in turn. When none came, ExceptionNoValue is caught
            // below and the next pass tries again.
            AsmpRequest reply = rx.nextRequest();
            if (reply.getCommandID() == Asmp.BROADCAST)
            {
                Hashtable broadcast = readFields(reply.getData());
                // Only a connection-terminated broadcast marks the session lost; other broadcasts
                // are ignored.
                if (intValue((byte[]) broadcast.get(new Integer(Asmp.BROADCAST_FIELD_TYPE))) == Asmp.BROADCAST_TYPE_CONN_TERMINATED)
                    notifyObserverConnectionLost(AsmpMessageCode.getErrorStatusMessage(
                            intValue((byte[]) broadcast.get(new Integer(Asmp.BROADCAST_FIELD_MESSAGE_CODE)))));
                return;
            }
            // A reply whose request has already timed out is no longer in pending, so it is
            // dropped.
            AsmpRequest request = (AsmpRequest) pending.get(new Integer(reply.getSequence()));
            if (request != null)
            {
                // Setting the reply and notifying under the request's lock pairs with
                // sendRequest's wait, so the waiter cannot miss the wake-up.
                synchronized (request)
                {
                    request.setResponse(reply);
                    request.notifyAll();
                }
            }
        }
        catch (ExceptionNoValue e)
        {
            // Nothing came in; wait for the next one.
        }
        catch (IOException | RuntimeException e)
        {
            // Errors are logged and the loop carries on; they do not end the session.
            Trace.logError(getName(), e.getMessage());
        }
    }

    /**
     * Stops this thread, its helper threads and the connection.
     */
    public synchronized void stopThread()
    {
        super.stopThread();
        if (keepAlive != null)
        {
            keepAlive.stopThread();
            // The keep-alive is interrupted to wake it from any wait or sleep.
            keepAlive.interrupt();
        }
        if (tx != null)
            tx.stopThread();
        if (rx != null)
            rx.stopThread();
        try
        {
            // Closing the socket also ends reads that rx has blocked on.
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
        }
        sessionStatus = STATUS_CLOSED;
    }

    /**
     * Marks a session that is up as lost.
     */
    void notifyObserverConnectionLost(String message)
    {
        // Only a session that is up can become lost, so a session still opening, or already
        // closed, keeps its status.
        if (sessionStatus != STATUS_UP)
            return;
        Trace.logError(getName(), message);
        sessionStatus = STATUS_LOST;
    }

    void setCertificates(PrivateKey privateKey, X509Certificate clientCertificate, X509Certificate trustedCertificate)
    {
        this.privateKey = privateKey;
        this.clientCertificate = clientCertificate;
        this.trustedCertificate = trustedCertificate;
    }

    /**
     * @param username the user SNMP requests are made for, or null for none.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * @return 2 while the session is up.
     */
    public int getSessionStatus()
    {
        return sessionStatus;
    }

    public InetAddress getTargetAddress()
    {
        return targetAddress;
    }

    int getIntProperty(String key, String def)
    {
        // Reads a system property as an int, falling back to def; a value that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(System.getProperties().getProperty(key, def));
    }

    boolean isSslConnection()
    {
        return ssl;
    }

    /**
     * @return true: SSL is taken up after a session setup in plain TCP on the
     * ASMP port, which is how the port still serves plain sessions.
     */
    boolean isBackwardCompatible()
    {
        return true;
    }

    boolean isSessionSetupComplete()
    {
        return sessionSetupComplete;
    }

    private Socket connect() throws IOException
    {
        // Tries retries plus one times with a fresh socket each time, pausing retryDelay ms
        // between tries. With retries set to 2, the third failure rethrows its IOException.
        for (int attempt = 0; ; attempt++)
        {
            Socket s = new Socket();
            try
            {
                s.connect(new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), timeoutMillis);
                return s;
            }
            catch (IOException e)
            {
                s.close();
                if (attempt >= retries)
                    throw e;
            }
            try
            {
                Thread.sleep(retryDelay);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the pause ends connecting with an InterruptedIOException.
                throw new InterruptedIOException();
            }
        }
    }

    private void startStreams() throws IOException
    {
        // Each call makes new helpers on the current socket, so the previous pair must be stopped
        // first, as startSession does before the SSL switch.
        rx = new ThreadAsmpRx(this, new DataInputStream(new BufferedInputStream(socket.getInputStream())));
        tx = new ThreadAsmpTx(targetAddress.getHostAddress(), socket.getOutputStream());
        rx.start();
        tx.start();
    }

    private synchronized int nextSequence()
    {
        // Counts from 1 up to Asmp.MAX_SEQUENCE, then wraps to 0; the first number handed out is
        // 1.
        sequence = (sequence + 1) % (Asmp.MAX_SEQUENCE + 1);
        return sequence;
    }

    /*
     * Queues a request and waits up to the timeout for its reply, which is
     * set into the request.
     * Returns 0 when the reply came in, REQUEST_TIMEOUT when it did not.
     */
    private int sendRequest(AsmpRequest request, int timeout) throws IOException, ExceptionRequestFailed
    {
        if (tx == null)
            throw new ExceptionRequestFailed();
        // The request is registered before sending, so a reply that arrives before the wait starts
        // still finds it.
        Integer key = new Integer(request.getSequence());
        pending.put(key, request);
        try
        {
            tx.send(request);
            long end = System.currentTimeMillis() + timeout;
            synchronized (request)
            {
                // Loops against a fixed deadline, so early or spurious wake-ups wait only for the
                // time left. With a timeout of 30000 and a wake at 10000 with no reply, it waits
                // 20000 more.
                for (long left = timeout; request.getState() != AsmpRequest.STATE_DONE && left > 0; left = end - System.currentTimeMillis())
                    request.wait(left);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; the request then counts as timed out unless its reply
            // is already in.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // The request is always removed, so performTask drops a reply that arrives late.
            pending.remove(key);
        }
        return request.getState() == AsmpRequest.STATE_DONE ? 0 : AsmpErrorStatus.REQUEST_TIMEOUT;
    }

    /*
     * Sends a request and returns the status field of its reply, or
     * REQUEST_TIMEOUT when no reply came, or BAD_REPLY when it has no status.
     */
    private int statusRequest(int commandID, byte[] data, int statusField) throws IOException, ExceptionRequestFailed
    {
        AsmpRequest request = new AsmpRequest(data, commandID, nextSequence(this));
        int result = sendRequest(request, timeoutMillis);
        if (result != 0)
            return result;
        // The status value may be any length; intValue reads it as an unsigned number, high byte
        // first.
        byte[] status = (byte[]) readFields(request.getData()).get(new Integer(statusField));
        return status != null ? intValue(status) : AsmpErrorStatus.BAD_REPLY;
    }

    /*
     * Lays out up to two fields as tag, length (unsigned short) and value,
     * then the end tag 255; a tag 0 field is left out.
     */
    private static byte[] fields(int tag1, byte[] value1, int tag2, byte[] value2) throws IOException
    {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        // A tag of 0 leaves a field out, so fields(0, null, 0, null) is just the end tag, as
        // logout sends.
        if (tag1 != 0)
        {
            dataOut.writeByte(tag1);
            // The length takes two bytes, so each value must be shorter than 65536 bytes; a 3-byte
            // value is laid out as tag, 0, 3, then its bytes.
            dataOut.writeShort(value1.length);
            dataOut.write(value1);
        }
        if (tag2 != 0)
        {
            dataOut.writeByte(tag2);
            dataOut.writeShort(value2.length);
            dataOut.write(value2);
        }
        dataOut.writeByte(Asmp.FIELD_TERM);
        return bytesOut.toByteArray();
    }

    /*
     * Reads tagged fields up to the end tag 255 into a table by tag.
     */
    private static Hashtable readFields(byte[] data) throws IOException
    {
        Hashtable fields = new Hashtable();
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
        // A repeated tag keeps its last value; data that ends before the end tag throws
        // EOFException.
        for (int tag = dataIn.readUnsignedByte(); tag != Asmp.FIELD_TERM; tag = dataIn.readUnsignedByte())
        {
            byte[] value = new byte[dataIn.readUnsignedShort()];
            dataIn.readFully(value);
            fields.put(new Integer(tag), value);
        }
        return fields;
    }

    private static byte[] shortValue(int value)
    {
        // Two bytes, high byte first; only the low 16 bits are kept, so 258 gives {1, 2}.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    // null-terminated string
    private static byte[] stringValue(String value)
    {
        // Encoded with the platform default charset; the longer copy then adds one zero byte as
        // the terminator.
        byte[] bytes = value.getBytes();
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    // unsigned number of the field's length, most significant byte first
    private static int intValue(byte[] value)
    {
        int n = 0;
        // An empty value gives 0 and {1, 2} gives 258; bytes beyond four shift the first ones out.
        for (int i = 0; i < value.length; i++)
            n = (n << 8) | (value[i] & 0xff);
        return n;
    }

    /**
     * Static forwarder to the private nextSequence, used by startSession, login and snmpRequest
     * through this session.
     */
    static int nextSequence(ThreadAsmpSession session) { return session.nextSequence(); }
    /**
     * Static forwarder to the private sendRequest, for code in the package that holds a session.
     */
    static int sendRequest(ThreadAsmpSession session, AsmpRequest request, int timeout) throws IOException, ExceptionRequestFailed { return session.sendRequest(request, timeout); }
}

/*
 * Serves one accepted client socket on its own thread. The constructor registers the connection
 * with the server and starts that thread. run wraps the plain socket in a server-side TLS socket,
 * trying the server's key and chain pairs in turn, and requires a client certificate. It then
 * starts a session and loops, handing each request to the server's request handler. Each handled
 * request refreshes the activity time that other threads read. stopConnection clears the thread
 * field, which ends the loop, then closes the sockets and removes the connection from the server.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * run does real work only on the thread started here, and the thread field doubles as the stop
 * signal that stopConnection clears.
 */
class ClientConnection
implements Runnable
{
    /**
     * Construction fully starts the connection: it registers with the server and then starts the
     * worker thread, so callers need no further call.
     */
    public ClientConnection(Adsap2Server server, Socket clientSocket)
    {
        sslSocket = null;
        socket = null;
        thread = null;
        // Seeds the activity time, so getLastActivityTime returns a value from construction
        // onward, before the handshake has finished.
        lastActivityTime = System.currentTimeMillis();
        this.server = server;
        socket = clientSocket;
        server.addConnection(this);
        startThread();
    }

    /**
     * Synchronized together with touchActivity, so another thread never sees a half-written long.
     */
    public synchronized long getLastActivityTime()
    {
        return lastActivityTime;
    }

    private synchronized void touchActivity()
    {
        lastActivityTime = System.currentTimeMillis();
    }

    private void startThread()
    {
        // The guard keeps a second call from starting a second worker; the call only logs an
        // error.
        if(thread != null)
        {
            Trace.logError(strings[40], strings[38]);
            return;
        } else
        {
            // The thread name carries the client's address and port, which tells connections apart
            // in traces.
            thread = new Thread(this, strings[39] + socket.getInetAddress().getHostAddress() + "" + socket.getPort() + "");
            thread.start();
            return;
        }
    }

    /**
     * Synchronized, so concurrent calls do not both close sockets. A second call finds the thread
     * field already null, only logs, and does not remove the connection twice.
     */
    public synchronized void stopConnection()
    {
        if(thread == null)
        {
            Trace.logInfo(strings[46], strings[42]);
            return;
        }
        Thread thread1 = thread;
        // The field is cleared before the interrupt. This makes run's loop test fail, so the
        // worker exits after its current request even when it calls this method itself.
        thread = null;
        if(thread1 != null)
            thread1.interrupt();
// When a TLS socket exists, closing it also closes the wrapped socket, because it was created with
// autoClose true. The plain socket is closed directly only when no TLS socket was made.
closeSockets:
        {
            if(sslSocket != null)
            {
                try
                {
                    sslSocket.close();
                    break closeSockets;
                }
                catch(IOException ioexception)
                {
                    Trace.logError(strings[45], strings[43], ioexception);
                    if(Adsap2Message.loopBreakFlag == 0)
                        break closeSockets;
                }
            }
            if(socket != null)
            {
                try
                {
                    socket.close();
                }
                catch(IOException ioexception)
                {
                    Trace.logError(strings[41], strings[44], ioexception);
                }
            }
        }
        // The fields are cleared and the server deregistration happens whatever the close attempts
        // did.
        sslSocket = null;
        socket = null;
        server.removeConnection(this);
    }

    public void run()
    {
        int flag = Adsap2Message.loopBreakFlag;
        Adsap2Session adsap2session = null;
        // If stopConnection has already cleared the field, both setup and the request loop are
        // skipped.
        if(thread == Thread.currentThread())
        {
            String hostAddress = socket.getInetAddress().getHostAddress();
            // The trusted client certificates are looked up by the peer's host address, so the
            // accepted certificates can differ per client.
            X509Certificate trustedCertificates[] = server.requestHandler.getCertificates(hostAddress);
            // The configured mode is read from a system property that defaults to empty. An empty
            // value gives protocolMode '\0', which reaches the default case.
            Adsap2Server.setSystemProperty(System.getProperties().getProperty(strings[15], "").toString());
            char protocolMode = Adsap2Server.getSystemProperty().isEmpty() ? '\0' : Adsap2Server.getSystemProperty().charAt(0);
            Trace.logInfo(strings[22], strings[4] + Adsap2Server.getSystemProperty());
            // Key i is used with certificate chain i. If a pair throws IOException while the
            // factory or socket is built, the error is logged with its index and the next pair is
            // tried. For example, with two pairs where the first fails, i = 1 is tried, and the
            // break after the switch ends the loop on the first success.
            for(int i = 0; i < Adsap2Server.getPrivateKeys(server).size(); i++)
            {
                try
                {
                    SSLSocketFactory sslsocketfactory = SSLHelper.getSSLSocketFactory(Adsap2Server.getPrivateKeys(server).get(i), Adsap2Server.getCertificateChains(server).get(i), trustedCertificates);
                    // The final argument true is autoClose, which ties the plain socket's lifetime
                    // to the TLS socket.
                    sslSocket = (SSLSocket)sslsocketfactory.createSocket(socket, hostAddress, socket.getPort(), true);
                    // The first character of the configured mode selects the enabled protocol set
                    switch(protocolMode)
                    {
                    // When flag is zero, each case sets its own list and stops. Cases '3' and '6'
                    // set nothing, so the socket keeps its default protocols.
                    case '0':
                        sslSocket.setEnabledProtocols(new String[] {
                            strings[11], strings[25], strings[8]
                        });
                        if(flag == 0)
                            break;
                    case '1':
                        sslSocket.setEnabledProtocols(new String[] {
                            strings[31], strings[9]
                        });
                        if(flag == 0)
                            break;
                    case '2':
                        sslSocket.setEnabledProtocols(new String[] {
                            strings[0], strings[27], strings[33], strings[5]
                        });
                        if(flag == 0)
                            break;
                    case '3':
                        if(flag == 0)
                            break;
                    case '4':
                        sslSocket.setEnabledProtocols(new String[] {
                            strings[34], strings[16], strings[19], strings[2]
                        });
                        if(flag == 0)
                            break;
                    case '5':
                        sslSocket.setEnabledProtocols(new String[] {
                            strings[6], strings[3], strings[7]
                        });
                        if(flag == 0)
                            break;
                    case '6':
                        if(flag == 0)
                            break;
                    // Covers the empty property and any first character not listed above.
                    default:
                        sslSocket.setEnabledProtocols(new String[] {
                            strings[36], strings[24], strings[30]
                        });
                        break;
                    }
                    break;
                }
                catch(IOException ioexception)
                {
                    Trace.logError(strings[13], strings[20] + i, ioexception);
                    if(flag != 0)
                        break;
                }
            }
            // Still null when every key pair failed or when the server has no keys. The connection
            // is then stopped without a handshake.
            if(sslSocket == null)
            {
                Trace.logError(strings[29], strings[10]);
                stopConnection();
                return;
            }
            // Once the TLS socket owns the plain one, dropping this reference means stopConnection
            // closes only the TLS socket.
            socket = null;
            // These settings must be in place before the first read or write, because that starts
            // the TLS handshake. Server mode with required client auth makes the handshake fail
            // for a peer whose certificate the trusted list does not accept.
            sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(server));
            sslSocket.setEnableSessionCreation(true);
            sslSocket.setNeedClientAuth(true);
            sslSocket.setUseClientMode(false);
            try
            {
                Trace.logInfo(strings[14], strings[26]);
                adsap2session = new Adsap2Session(sslSocket);
                adsap2session.startSession();
            }
            catch(Exception exception)
            {
                Trace.logError(strings[18], strings[32], exception);
                stopConnection();
                return;
            }
        }
        // Activity is counted from the end of setup, so a slow handshake does not count against
        // the idle time.
        touchActivity();
        // Each handled request refreshes the activity time. Any of the three caught exceptions
        // stops the connection and ends the thread.
        while(thread == Thread.currentThread())
        {
            Trace.logInfo(strings[1], strings[23]);
            try
            {
                adsap2session.processRequest(server.requestHandler);
                touchActivity();
            }
            catch(ExceptionRequestFailed exceptionrequestfailed)
            {
                Trace.logError(strings[28], strings[35], exceptionrequestfailed);
                stopConnection();
                return;
            }
            catch(ExceptionNotSupported exceptionnotsupported)
            {
                Trace.logError(strings[21], strings[37], exceptionnotsupported);
                stopConnection();
                return;
            }
            catch(IOException ioexception)
            {
                Trace.logError(strings[12], strings[17], ioexception);
                stopConnection();
                return;
            }
        }
    }

    /**
     * Returns the string's characters for decode. A single-character string first has that
     * character XORed with a fixed value; longer strings pass through unchanged.
     */
    private static char[] prepare(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 8;
        return ac;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5. The result is
     * interned, so equal results share one instance.
     */
    private static String decode(char ac[])
    {
        int i = ac.length;
        for(int j = 0; i > j; j++)
        {
            char c = ac[j];
            int k;
            switch(j % 5)
            {
            case 0: // '\0'
                k = 42;
                break;

            case 1: // '\001'
                k = 107;
                break;

            case 2: // '\002'
                k = 59;
                break;

            case 3: // '\003'
                k = 114;
                break;

            default:
                k = 8;
                break;
            }
            ac[j] = (char)(c ^ k);
        }

        return (new String(ac)).intern();
    }

    /**
     * Shared with the server; run gets the request handler through it.
     */
    final Adsap2Server server;
    private SSLSocket sslSocket;
    private Socket socket;
    /**
     * run reads this without the lock while stopConnection writes it under the lock. Volatile
     * makes the cleared value visible to the worker's loop test.
     */
    private volatile Thread thread;
    /**
     * Accessed only through the synchronized getter and touchActivity.
     */
    private long lastActivityTime;
    /**
     * Trace tags, messages and protocol names, built once when the class loads and referenced by
     * index only.
     */
    private static final String strings[] = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), 
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), 
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), 
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), 
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
    };
}

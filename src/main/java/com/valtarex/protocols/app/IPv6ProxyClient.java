/*
 * Relays one accepted connection to a remote host. The constructor keeps the accepted socket and
 * the target host and port. run, on this thread, opens the outgoing socket, wraps its streams, and
 * starts an output pump and an input pump, each handed this object. The fields are
 * package-private, so those pumps in the same package can reach the sockets and streams.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread {
    Socket clientSocket = null;

    Socket remoteSocket = null;

    DataInputStream input = null;

    DataOutputStream output = null;

    /**
     * Default only; the constructor always replaces it with remotePort.
     */
    int port = 4122;

    boolean stopped = false;

    String host = "";

    private static final String[] messages =  {               
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars(""))
    };

    public IPv6ProxyClient(String ipv6Host, Socket socket, int remotePort) {
        Trace.logInfo(messages[3], messages[6] + ipv6Host + messages[4] + socket
                    + messages[5] + remotePort);
        this.host = ipv6Host;
        clientSocket = socket;
        this.port = remotePort;
    }

    private void closeSockets() {
        try {
            clientSocket.close();
            // remoteSocket stays null until run connects, so stopping earlier closes only the
            // accepted socket.
            if (remoteSocket != null)
                remoteSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopClient() {
        closeSockets();
        stopped = true;
    }

    public void run() {
        try {
            Trace.logInfo(
                    messages[0],
                    messages[1] + host
                        + messages[2] + port);
            // Blocks until connected. An unresolved host or a refused connection goes to the
            // catches below, which close the accepted socket and start no pumps.
            remoteSocket = new Socket(host, port);
            input = new DataInputStream(remoteSocket.getInputStream());
            output = new DataOutputStream(remoteSocket.getOutputStream());
            // The pumps are created only after input and output have been assigned from the
            // connected socket.
            ClientOutputPump outputPump = new ClientOutputPump(this);
            outputPump.start();
            ClientInputPump inputPump = new ClientInputPump(this);
            inputPump.start();
        } catch (UnknownHostException e) {
            System.err.println(e);
            closeSockets();
        } catch (IOException e) {
            System.err.println(e);
            closeSockets();
        }
    }

    static void closeClient(IPv6ProxyClient client) {
        client.closeSockets();
    }

    private static char[] xorChars(String origString) {
        char[] a = origString.toCharArray();
        if (a.length == 1) {
        	a[0] = (char)(a[0] ^ 0x53);
        }
        return a;
    }

    /**
     * XORs each char with the five-entry key, cycling by index so that char 5 reuses entry 0, then
     * interns the result.
     */
    private static String xorString(char[] a) {
        int[] bs = new int[] {
            0x39, 0x56, 0x6A, 0x06, 0x53
        };

        int i = 0;
        for(int length = a.length; length > i; ++i) {
            a[i] = (char)(a[i] ^ bs[i % 5]);
        }

        String retval = new String(a);
        retval = retval.intern();
        return retval;
    }
}

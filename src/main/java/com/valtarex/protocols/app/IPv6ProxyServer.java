/*
 * Opens a one-shot listener for a proxied connection. The constructor starts a thread running run,
 * which finds a free port at or above the requested one, binds it with an accept timeout and
 * publishes the port. It then waits for a single connection and hands it to an IPv6ProxyClient,
 * which connects to the host at the requested port. getPort blocks callers on this object's
 * monitor until run publishes a port, or -1 on failure.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class IPv6ProxyServer implements Runnable {
    String host = "";

    /**
     * This is the requested port. It is also the port the client dials on the host, even when the
     * listener binds a higher one.
     */
    int listenPort = 0;

    /**
     * 0 means not yet known, a positive value is the bound port, and -1 is a failure; getPort
     * waits while it is 0.
     */
    int boundPort = 0;

    int timeoutMillis = 0;

    ServerSocket serverSocket = null;

    IPv6ProxyClient client = null;

    /**
     * Thread that waits to receive a new socket connection and then delegates
     * it to a client for processing.
     */
    private Thread thread = null;

    private static final String[] messages = {
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars(""))
    };

    public IPv6ProxyServer(String ipv6Host, int bindingPort, int timeout) {
        Trace.logInfo(
                messages[15],
                messages[16] + ipv6Host
                    + messages[14] + bindingPort
                    + messages[17] + timeout);

        host = ipv6Host;
        listenPort = bindingPort;
        timeoutMillis = timeout;
        // The thread starts inside the constructor, so run may begin before the constructor
        // returns.
        thread = new Thread(this, messages[13] + bindingPort);
        thread.start();
    }

    public void run() {
        try {
            int freePort = findFreePort(listenPort);
            Trace.logInfo(messages[7], messages[6] + freePort);
            serverSocket = new ServerSocket(freePort);
            // If timeoutMillis passes without a connection, accept throws SocketTimeoutException,
            // an IOException. A value of 0 waits indefinitely.
            serverSocket.setSoTimeout(timeoutMillis);

            Socket clientSocket = null;
            // Publishing under the monitor with notifyAll wakes any getPort caller blocked in
            // wait().
            synchronized (this) {
                // getPort answers once the port is bound
                boundPort = freePort;
                notifyAll();
            }
            try {
                clientSocket = serverSocket.accept();
                Trace.logInfo(messages[3], messages[1]
                        + clientSocket.getInetAddress().getHostAddress()
                        + messages[8] + listenPort);
                client = new IPv6ProxyClient(host, clientSocket, listenPort);
                client.start();
            } catch (IOException e) {
                Trace.logError(messages[2], messages[4], e);
                // This replaces a port already published, so getPort calls made after this point
                // return -1.
                boundPort = -1;
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
        } catch (IOException e) {
            Trace.logError(messages[0], messages[5], e);
            boundPort = -1;
            e.printStackTrace();
            // Binding failed before any port was published, so waiters are woken here and read -1.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public boolean isRunning() {
        // Stays true until stop clears the reference, whether or not run has already finished.
        return thread != null;
    }

    public int getPort() {
        synchronized (this) {
            try {
                // The loop re-checks after every wakeup. An interrupt ends the wait and returns
                // the current value, which may still be 0.
                while (boundPort == 0) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Trace.logInfo(messages[9], messages[10] + boundPort);
        return boundPort;
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing the listener makes a blocked accept throw, which ends run through its
                // inner catch.
                serverSocket.close();
            }
        } catch (IOException e) {
            Trace.logError(messages[11], messages[12], e);
            e.printStackTrace();
        }
        if (client != null) {
            client.stopClient();
        }
        Thread temp = thread;
        // The field is cleared before interrupting, so isRunning reports false from here on.
        thread = null;
        if (temp != null) {
            temp.interrupt();
        }
    }

    /**
     * Probes upward by opening and closing a ServerSocket on each port. With 5000 busy and 5001
     * free, it returns 5001. It keeps looping until some port opens.
     */
    private int findFreePort(int basePort) {
        int testPort = basePort;
        while (true) {
            try {
                new ServerSocket(testPort).close();
                break;
            } catch (IOException e) {
                testPort++;
            }
        }
        return testPort;
    }

    private static char[] xorChars(String origString) {
        char[] a = origString.toCharArray();
        if (a.length == 1) {
        	a[0] = (char)(a[0] ^ 0x4A);
        }
        return a;
    }

    private static String xorString(char[] a) {
        int[] bs = new int[] {
            0x57, 0x66, 0x11, 0x45, 0x4A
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

/*
 * Runs an IPv6ProxyServer on the IPv6 loopback against a local target. It checks that bytes flow
 * both ways, that closing the far side closes the client, and that a refused onward connection
 * closes the client too.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class IPv6ProxyServerTest
{
    @Test
    void forwardsBothWaysAndPassesTheClose() throws Exception
    {
        try (ServerSocket target = new ServerSocket(0))
        {
            int port = target.getLocalPort();
            IPv6ProxyServer proxy = new IPv6ProxyServer("::1", port, 5000);
            int proxyPort = proxy.getPort();
            // The proxy is expected to listen on a port above the target's port.
            assertTrue(proxyPort > port);
            try (Socket client = new Socket("::1", proxyPort); Socket far = target.accept())
            {
                // Five-second read timeouts make a stalled proxy fail the test instead of hanging
                // it.
                client.setSoTimeout(5000);
                far.setSoTimeout(5000);
                client.getOutputStream().write("ping".getBytes());
                assertEquals("ping", new String(readN(far.getInputStream(), 4)));
                far.getOutputStream().write("pong!".getBytes());
                assertEquals("pong!", new String(readN(client.getInputStream(), 5)));
                far.close();
                // A -1 means the proxy passed on the far side's close.
                assertEquals(-1, client.getInputStream().read());
            }
            finally
            {
                proxy.stop();
            }
        }
    }

    @Test
    void closesTheClientWhenTheRemoteRefuses() throws Exception
    {
        // the port is taken on IPv4 only, so the proxy listens above it and nothing answers on ::1
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            IPv6ProxyServer proxy = new IPv6ProxyServer("::1", target.getLocalPort(), 5000);
            try (Socket client = new Socket("::1", proxy.getPort()))
            {
                client.setSoTimeout(5000);
                // End of stream, not a timeout, shows that the proxy dropped the client after the
                // refused connect.
                assertEquals(-1, client.getInputStream().read());
            }
            proxy.stop();
        }
    }

    /**
     * Reads until n bytes arrive or the stream ends; the short copy returned at the end of stream
     * lets the assertion show what did arrive.
     */
    static byte[] readN(InputStream in, int n) throws Exception
    {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n)
        {
            int r = in.read(b, off, n - off);
            if (r < 0)
            {
                return Arrays.copyOf(b, off);
            }
            off += r;
        }
        return b;
    }
}

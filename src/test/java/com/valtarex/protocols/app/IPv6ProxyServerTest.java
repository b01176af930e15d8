package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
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
            assertTrue(proxyPort > port);
            try (Socket client = new Socket("::1", proxyPort); Socket far = target.accept())
            {
                client.setSoTimeout(5000);
                far.setSoTimeout(5000);
                client.getOutputStream().write("ping".getBytes());
                assertEquals("ping", new String(readN(far.getInputStream(), 4)));
                far.getOutputStream().write("pong!".getBytes());
                assertEquals("pong!", new String(readN(client.getInputStream(), 5)));
                far.close();
                assertEquals(-1, client.getInputStream().read());
            }
            finally
            {
                proxy.stop();
            }
        }
    }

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

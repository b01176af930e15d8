/*
 * Checks that HttpHelper.httpPing gives true for a local HTTP server that answers 200 with no body
 * (length -1), and false for a port where nothing listens.
 */
package com.valtarex.protocols.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class HttpHelperTest
{
    @Test
    void pingsAnHttpServerAndFailsOnAClosedPort() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            assertTrue(HttpHelper.httpPing("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        }
        finally
        {
            server.stop(0);
        }
        // Opening and closing a ServerSocket on port 0 yields a port that was free a moment ago
        // and now has no listener.
        int closed;
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        assertFalse(HttpHelper.httpPing("http://127.0.0.1:" + closed + "/"));
    }
}

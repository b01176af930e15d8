/*
 * Checks SSLHelper's socket factories and createSSLSocket with mutual TLS over loopback. Every
 * connect starts a fresh one-shot server, and the client must present its own certificate and
 * trust the server's. Trust is tested both ways: the right server certificate lets one byte
 * through and back, while a certificate on another key fails the handshake.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SSLHelperTest
{
    static KeyPair serverKey, clientKey, otherKey;
    static X509Certificate serverCert, clientCert, otherCert;

    @BeforeAll
    static void makeKeys() throws Exception
    {
        serverKey = PKIHelper.getKeyPair();
        clientKey = PKIHelper.getKeyPair();
        otherKey = PKIHelper.getKeyPair();
        serverCert = PKIHelper.generateCertificate("CN=server", serverKey);
        clientCert = PKIHelper.generateCertificate("CN=client", clientKey);
        // otherCert reuses the subject CN=server with a different key, so trust cannot rest on the
        // name alone.
        otherCert = PKIHelper.generateCertificate("CN=server", otherKey);
    }

    /** A loopback TLS server, needing client authentication, that answers one byte with the next. */
    static ServerSocket startServer() throws IOException
    {
        ServerSocket listener = new ServerSocket(0);
        SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(serverKey.getPrivate(),
                new X509Certificate[] { serverCert }, new X509Certificate[] { clientCert });
        new Thread(() -> {
            // Serves exactly one connection and then closes the listener as well. The accepted
            // plain socket is wrapped with autoClose true, so it closes with the SSL socket. A
            // failed handshake, as in the untrusted-server test, ends in the empty catch, so only
            // the client side decides the outcome.
            try (ServerSocket l = listener; Socket s = l.accept();
                    SSLSocket ssl = (SSLSocket) factory.createSocket(s, null, s.getPort(), true))
            {
                // Server mode and the demand for a client certificate must be set before the first
                // read, because that read starts the handshake.
                ssl.setUseClientMode(false);
                ssl.setNeedClientAuth(true);
                ssl.getOutputStream().write(ssl.getInputStream().read() + 1);
                ssl.getOutputStream().flush();
            }
            catch (IOException e)
            {
            }
        }).start();
        return listener;
    }

    static SSLSocket connect(X509Certificate trusted) throws Exception
    {
        SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(clientKey.getPrivate(),
                new X509Certificate[] { clientCert }, new X509Certificate[] { trusted });
        return SSLHelper.createSSLSocket(null, "127.0.0.1", startServer().getLocalPort(), 5000,
                factory.getDefaultCipherSuites(), factory);
    }

    @Test
    void exchangesBytesWithTheTrustedServer() throws Exception
    {
        try (SSLSocket socket = connect(serverCert))
        {
            socket.getOutputStream().write(41);
            assertEquals(42, socket.getInputStream().read());
        }
    }

    @Test
    void failsTheHandshakeWithAnUntrustedServer()
    {
        // The exception is expected from connect itself, so createSSLSocket must finish the
        // handshake before it returns.
        assertThrows(SSLHandshakeException.class, () -> connect(otherCert));
    }
}

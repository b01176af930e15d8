/*
 * Builds TLS socket factories that present one private key with its chain and trust only the given
 * certificates, and opens client connections with them. createSSLSocket connects the plain socket
 * first and layers TLS over it. It then waits until startHandshake has returned and the completion
 * listener has fired, closing the socket on any failure.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper
{
    /**
     * Makes a factory for TLS sockets that present the given key and
     * certificate chain and trust exactly the given certificates.
     *
     * @throws IOException where the TLS context cannot be set up
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey privateKey,
            X509Certificate[] certificateChain, X509Certificate[] trustedCertificates)
            throws IOException
    {
        try
        {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An in-memory key store must be loaded, here with no data, before entries can be set;
            // null or no trusted certificates leave it with no entries.
            trustStore.load(null, null);
            // The aliases are the array indexes, so each certificate gets its own entry.
            for (int i = 0; trustedCertificates != null && i < trustedCertificates.length; i++)
                trustStore.setCertificateEntry(String.valueOf(i), trustedCertificates[i]);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // One key manager holds the single key and its chain; the null SecureRandom lets the
            // context choose its default source.
            context.init(new KeyManager[] { SingleCertKeyManager.create(privateKey,
                    certificateChain) }, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            // Wrapped so that callers only handle IOException.
            throw new IOException(e);
        }
    }

    /**
     * Opens a TLS connection as client: connects within the timeout over the
     * given socket, or a new one where it is null, enables the ciphers and
     * returns once the handshake is done.
     *
     * @throws IOException where the connection or the handshake fails
     * @throws ExceptionRequestFailed where the handshake is not reported done
     *             within the timeout
     */
    public static SSLSocket createSSLSocket(Socket socket, String host, int port,
            int timeoutMillis, String[] ciphers, SSLSocketFactory factory)
            throws IOException, ExceptionRequestFailed
    {
        if (socket == null)
            socket = new Socket();
        // A socket the caller has already connected is used as it is; a zero timeout connects
        // without a limit.
        if (!socket.isConnected())
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        // autoClose is true, so closing the TLS socket also closes the plain one, including a
        // socket the caller passed in.
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
        SSLHandshakeCompletedListener listener = new SSLHandshakeCompletedListener();
        sslSocket.addHandshakeCompletedListener(listener);
        try
        {
            // Cipher suites must be set before startHandshake to apply to this handshake.
            sslSocket.setEnabledCipherSuites(ciphers);
            // The read timeout bounds each blocking read during the handshake as well as the reads
            // after it.
            sslSocket.setSoTimeout(timeoutMillis);
            sslSocket.startHandshake();
            // the listener is told on a thread of its own
            long end = System.currentTimeMillis() + timeoutMillis;
            // Polls every 10 ms until the listener fires or the deadline passes; with a 2000 ms
            // timeout that is at most about 2 s after the deadline was set, and a zero timeout
            // waits with no end.
            while (!listener.isHandshakeCompleted()
                    && (timeoutMillis == 0 || System.currentTimeMillis() < end))
                Thread.sleep(10);
        }
        catch (IOException | RuntimeException e)
        {
            // Closes before rethrowing, so a failed setup leaves no open connection.
            sslSocket.close();
            throw e;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and falls through to the completion check below.
            Thread.currentThread().interrupt();
        }
        // Reached once the wait ends, whether the handshake completed, the deadline passed or the
        // thread was interrupted.
        if (!listener.isHandshakeCompleted())
        {
            sslSocket.close();
            throw new ExceptionRequestFailed();
        }
        return sslSocket;
    }
}

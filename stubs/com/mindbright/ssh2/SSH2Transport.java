/*
 * A small replacement of MindTerm's com.mindbright.ssh2.SSH2Transport, an
 * outside library that is not served; written from this project's calls
 * (SSHHelper). Only the called members, handing on to Apache MINA SSHD: boot
 * connects and starts the key exchange, in which the server's host key goes
 * to the event handler's kexAuthenticateHost; no user authentication.
 */
package com.mindbright.ssh2;

import com.mindbright.nio.NetworkConnection;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.random.AbstractRandom;
import org.apache.sshd.common.random.Random;
import org.apache.sshd.common.random.RandomFactory;
import org.apache.sshd.common.util.OsUtils;

public class SSH2Transport
{
    private final NetworkConnection connection;
    private final SshClient client = SshClient.setUpDefaultClient();
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();
    private ClientSession session;

    /**
     * prefs is ignored here, unlike MindTerm, whose transport takes the algorithms it offers in
     * the key exchange from these preferences.
     */
    public SSH2Transport(NetworkConnection connection, SSH2Preferences prefs,
            final SecureRandomAndPad secureRandom)
    {
        this.connection = connection;
        final Random random = new AbstractRandom()
        {
            @Override
            public String getName()
            {
                return SecureRandomAndPad.class.getSimpleName();
            }

            @Override
            public void fill(byte[] bytes, int start, int len)
            {
                byte[] b = new byte[len];
                secureRandom.nextBytes(b);
                System.arraycopy(b, 0, bytes, start, len);
            }

            @Override
            public int random(int n)
            {
                return secureRandom.nextInt(n);
            }
        };
        client.setRandomFactory(new RandomFactory()
        {
            @Override
            public String getName()
            {
                return random.getName();
            }

            @Override
            public boolean isSupported()
            {
                return true;
            }

            @Override
            public Random create()
            {
                return random;
            }
        });
        client.setServerKeyVerifier((s, address, key) -> eventHandler.kexAuthenticateHost(this,
                new SSH2Signature(key)));
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    /**
     * Connects to the server and starts the key exchange.
     */
    public void boot() throws IOException
    {
        client.start();
        session = client.connect(OsUtils.getCurrentUser(), connection.getAddress()).verify()
                .getSession();
    }

    /**
     * Waits until the key exchange is complete.
     *
     * @throws SshException where the session closed first (as when the host
     *             was not accepted)
     */
    public void waitForKEXComplete() throws IOException
    {
        if (!session.waitFor(EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), 0L)
                .contains(ClientSessionEvent.WAIT_AUTH))
            throw new SshException(SshConstants.SSH2_DISCONNECT_KEY_EXCHANGE_FAILED);
    }

    public void normalDisconnect(String description)
    {
        try
        {
            if (session != null)
                session.disconnect(SshConstants.SSH2_DISCONNECT_BY_APPLICATION, description);
        }
        catch (IOException e)
        {
            // client.stop() closes the session
        }
        client.stop();
    }
}

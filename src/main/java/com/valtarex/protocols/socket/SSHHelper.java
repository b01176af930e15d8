/*
 * Connects to an SSH server, runs the SSH2 handshake up to key exchange, and wraps the server's
 * RSA host key in an X.509 certificate built by PKIHelper. getSshServerPubKeyCertificate takes its
 * transport settings from buildSshProperties and prepares the shared static SecureRandomAndPad
 * through initSecureRandom. It then boots an SSH2Transport over a NetworkConnection and waits for
 * key exchange to finish before reading the key from its event handler. The generator and its
 * RandomSeed are static fields, created lazily on first use and reused by later calls. Every
 * property name and value, log text and algorithm name comes from the strings table, which decode
 * fills when the class loads.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper
{

    /**
     * Returns null rather than throwing on failure. IOExceptions from opening the connection reach
     * the outer handler, and anything thrown from boot through certificate generation reaches the
     * inner one; both handlers only log. The transport is disconnected in finally whenever it was
     * created.
     */
    @SuppressWarnings("nls")
	public static X509Certificate getSshServerPubKeyCertificate(String userName, String targetAddr,
            int port)
    {
        X509Certificate cert = null;
        SSH2Transport tx = null;
        NetworkConnection nc = null;
        Socket socket = null;
        try
        {
            // Preferences must exist before the transport is built, because the transport
            // constructor takes them together with the generator.
            SSH2Preferences prefs = new SSH2Preferences(buildSshProperties(targetAddr));

            // Seeds or reseeds the shared generator before it is handed to the transport, so on
            // the first call this may block until the seeder supplies 20 bytes.
            initSecureRandom();

            Trace.logFine(strings[3], strings[4] + userName + strings[8] + targetAddr + "" + port);

            nc = NetworkConnection.open(targetAddr, port);

            tx = new SSH2Transport(nc, prefs, m_secureRandom);

            Trace.logFine(strings[11], strings[13] + userName);

            HelperSSH2TransportEventAdapter helperTEHandler = new HelperSSH2TransportEventAdapter();

            tx.setEventHandler(helperTEHandler);

            try
            {
                Trace.logFine(strings[22], strings[21]);

                tx.boot();

                Trace.logFine(strings[20], strings[23]);

                // Blocks until key exchange completes, so the handler is queried for the server
                // key only after the exchange has run.
                tx.waitForKEXComplete();

                // The cast assumes an RSA host key; any other key type throws a ClassCastException
                // here, which the inner catch logs, leaving cert null.
                RSAPublicKey key = (RSAPublicKey) helperTEHandler.getPublicKey();

                // Rebuilds the key from its modulus and exponent so that the KeyFactory named by
                // strings[7] yields its own PublicKey instead of the transport's key object.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(key.getModulus(), key
                        .getPublicExponent());

                KeyFactory kf = KeyFactory.getInstance(strings[7]);

                PublicKey publicKey = kf.generatePublic(spec);

                // Only the private half of this new pair is used. It is joined with the server's
                // public key so generateCertificate gets a complete KeyPair, and the subject
                // passed is strings[24] followed by the user name.
                KeyPair bogusKeyPair = PKIHelper.getKeyPair();

                KeyPair keyPair = new KeyPair(publicKey, bogusKeyPair.getPrivate());

                cert = PKIHelper.generateCertificate(new StringBuilder(strings[24]).append(
                        userName).toString(), keyPair);

                Trace.logFine(strings[14], strings[25]);
            }
            catch (Exception e)
            {
                Trace.logError(strings[2], strings[17] + userName + strings[18] + e
                        .getMessage(), e);
            }
        }
        catch (IOException e)
        {
            Trace.logError(strings[15], strings[5] + e.getMessage(), e);
        }
        finally
        {
            // normalDisconnect ends the transport; the socket branch runs only when no transport
            // was created.
            if (tx != null)
                tx.normalDisconnect(strings[27]);
            else if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ioe)
                {
                    Trace.logError(strings[9], strings[12] + ioe
                            .getMessage(), ioe);
                }
            }
        }
        // Still null unless every step up to generateCertificate succeeded.
        return cert;
    }

    /**
     * Builds the transport settings as name/value pairs taken from the strings table. Only
     * strings[71] takes a caller value, the target address, and the value under strings[54] comes
     * from SSH2.getPackageVersion.
     */
    private static Properties buildSshProperties(String targetAddress)
    {
        Properties props = new Properties();
        props.put(strings[86], strings[48]);
        props.put(strings[34], strings[91]);
        props.put(strings[79], strings[67]);
        props.put(strings[50], strings[49]);
        props.put(strings[59], strings[81]);
        props.put(strings[58], strings[87]);
        props.put(strings[43], strings[88]);
        props.put(strings[73], strings[95]);
        props.put(strings[38], ""); //$NON-NLS-1$
        props.put(strings[29], ""); //$NON-NLS-1$
        props.put(strings[54], SSH2.getPackageVersion(strings[92], 1, 0, strings[75]));
        props.put(strings[46], strings[90]);
        props.put(strings[71], targetAddress);
        props.put(strings[93], strings[76]);
        props.put(strings[52], strings[68]);
        props.put(strings[66], strings[64]);
        props.put(strings[61], strings[83]);
        props.put(strings[62], strings[80]);
        props.put(strings[41], strings[44]);
        props.put(strings[37], strings[57]);
        props.put(strings[94], strings[72]);
        props.put(strings[51], ""); //$NON-NLS-1$
        props.put(strings[74], strings[56]);
        props.put(strings[82], strings[63]);
        props.put(strings[70], strings[60]);
        props.put(strings[40], ""); //$NON-NLS-1$
        props.put(strings[77], ""); //$NON-NLS-1$
        props.put(strings[35], ""); //$NON-NLS-1$
        props.put(strings[65], strings[96]);
        props.put(strings[97], strings[84]);
        props.put(strings[53], strings[89]);
        props.put(strings[32], strings[45]);
        props.put(strings[78], strings[33]);
        props.put(strings[47], strings[30]);
        props.put(strings[42], ""); //$NON-NLS-1$
        props.put(strings[85], ""); //$NON-NLS-1$
        props.put(strings[69], strings[55]);
        props.put(strings[39], strings[36]);
        // This extra entry is added only while tracing is enabled, so traced and untraced runs get
        // different preferences.
        if (Trace.isTraceEnabled())
            props.put(strings[31], ""); //$NON-NLS-1$
        return props;
    }

    private static void initSecureRandom()
    {
        // Fetched before the null check because the first seeding and every later reseed draw from
        // the same seeder.
        RandomSeed seed = getRandomSeed();
        if (m_secureRandom == null)
        {
            // initial seed of 20 bytes from the seeder
            m_secureRandom = new SecureRandomAndPad(new SecureRandom(seed.getBytesBlocking(20,
                    false)));
        }
        else
        {
            // reseed with the available entropy, limited to 20 bytes
            int bytes = seed.getAvailableBits() / 8;
            // The request is the available bits divided by 8 and capped at 20 bytes. For example,
            // 100 bits give a 12-byte request, 200 bits give 25 and are capped to 20, and fewer
            // than 8 bits give a zero-byte request.
            m_secureRandom.setSeed(seed.getBytesBlocking((bytes > 20) ? 20 : bytes));
        }

        // set the pad seed
        m_secureRandom.setPadSeed(seed.getBytes(20));
    }

    /**
     * Created by the first getRandomSeed call and kept for the life of the class; it is public, so
     * other code can read or replace it.
     */
    public static RandomSeed m_randomSeed;

    private static RandomSeed getRandomSeed()
    {
        // Built once from strings[1] and strings[0]; later calls return the same instance.
        if (m_randomSeed == null)
            m_randomSeed = new RandomSeed(strings[1], strings[0]);
        return m_randomSeed;
    }

    /**
     * Created on the first initSecureRandom call and reseeded on each later one, so every
     * transport built here shares this instance.
     */
    public static SecureRandomAndPad m_secureRandom;

    /**
     * The following strings are encoded.
     */
    private static final String[] strings =
    { decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")),
            decode(encode("")), decode(encode("")), decode(encode("")), decode(encode(""))

    };

    /**
     * Changes only a one-character input, XORing that character with 0x55; input of any other
     * length comes back as its characters unchanged.
     */
    private static char[] encode(String string)
    {
        char[] c = string.toCharArray();
        if (c.length == 1)
            c[0] = (char) (c[0] ^ 0x55);
        return c;
    }

    private static String decode(char[] c)
    {
        // XORs each character in place with one of five key values chosen by its index mod 5. For
        // example, index 7 gives 7 % 5 = 2 and uses the third value, 0x1c.
        for (int i = 0, ml = c.length; i < ml; i++)
        {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 0x32 : i % 5 == 1 ? 0x1c : i % 5 == 2 ? 0x1c
                    : i % 5 == 3 ? 0x61 : 0x55));
        }
        // Interning makes equal decoded strings share one String instance.
        return new String(c).intern();
    }
}

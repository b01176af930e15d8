package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class SingleCertKeyManager implements X509KeyManager
{
    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;

    private SingleCertKeyManager(PrivateKey privateKey,
            X509Certificate[] certificateChain)
    {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }
    
    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return certificateChain == null ? new X509Certificate[0] : certificateChain;
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return privateKey;
    }

    /**
     * Always returns the fixed client alias, whatever the key type, issuers
     * or socket.
     *
     * @param keyType the key algorithm type name(s)
     * @param issuers the list of acceptable CA issuer subject names
     * @param socket the socket to be used for this connection
     * @return the client alias
     */
    @Override
    @SuppressWarnings("nls")
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return strings[0];
    }

    /**
     * Always returns the fixed server alias, whatever the key type, issuers
     * or socket.
     *
     * @param keyType the key algorithm type name
     * @param issuers the list of acceptable CA issuer subject names
     * @param socket the socket to be used for this connection
     * @return the server alias
     */
    @Override
    @SuppressWarnings("nls")
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return strings[3];
    }

    /**
     * Always returns a single fixed client alias.
     *
     * @param keyType the key algorithm type name(s)
     * @param issuers the list of acceptable CA issuer subject names
     * @return an array holding the one client alias
     */
    @Override
    @SuppressWarnings("nls")
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return new String[]{ strings[1] };
    }

    /**
     * Always returns a single fixed server alias.
     *
     * @param keyType the key algorithm type name
     * @param issuers the list of acceptable CA issuer subject names
     * @return an array holding the one server alias
     */
    @Override
    @SuppressWarnings("nls")
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return new String[]{ strings[2] };
    }
    static SingleCertKeyManager create(PrivateKey privateKey, X509Certificate[] certificateChain) { return new SingleCertKeyManager(privateKey, certificateChain); }

    /**
     * Encoded strings, decoded at class load.
     */
    private static final String[] strings = 
        {
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode(""))
         };
    
    /**
     * XORs the first character of a string shorter than two characters;
     * longer strings pass through unchanged.
     * 
     * @param string The string to encode.
     * @return The encoded char[].
     */
    private static char[] encode(String string)
    {
        char[] c = string.toCharArray();
        if (c.length == 1)
            c[0] = (char) (c[0] ^ 0x0c);
        return c;
    }
    
    /**
     * Decode the given characters.
     * 
     * @param c The char[] to decode
     * @return The decoded String.
     */
    private static String decode(char[] c)
    {
        for (int i = 0, ml = c.length; i < ml; i++)
        {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 0x60 : i % 5 == 1 ? 0x73 : i % 5 == 2 ? 0x6a : i % 5 == 3 ? 0x51 : 0x0c));
        }
        return new String(c).intern();
    } 
}

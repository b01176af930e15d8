/*
 * Holds the TLS material for one host: the client private key, the client certificate chain and
 * the trusted certificates, stored as the exact references passed in and returned unchanged by the
 * getters. equals compares all four fields, treating null fields as equal to each other and
 * comparing the arrays element by element. hashCode XORs the fields' hashes into a fixed seed and
 * scans either whole arrays or only their first element, depending on AsxrHelper.singleIteration.
 */
package com.valtarex.protocols.asxr;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * AsxrCredentials holds the credentials for a given host: the client key, the client
 * certificate chain and the trusted certificates.
 */
public class AsxrCredentials {
    
    private String host;
    private PrivateKey clientKey;
    private X509Certificate[] clientCertificateChain;
    private X509Certificate[] trustedCertificates;
    
    /**
     * Creates an instance of AsxrCredentials for the given host.
     */
    public AsxrCredentials(
        String host,
        PrivateKey clientKey,
        X509Certificate[] clientCertificateChain,
        X509Certificate[] trustedCertificates)
    {
        this.host = host;
        this.clientKey = clientKey;
        this.clientCertificateChain = clientCertificateChain;
        this.trustedCertificates = trustedCertificates;
    }
        
    /**
     * A null argument fails the instanceof check and returns false. Arrays.equals treats two null
     * arrays as equal and compares the elements pairwise with equals.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AsxrCredentials))
            return false;
        AsxrCredentials creds = (AsxrCredentials)obj;
        return  ((creds.host == null) ? (host == null) : (host != null && host.equals(creds.host))) &&
                Arrays.equals(clientCertificateChain, creds.clientCertificateChain) &&
                Arrays.equals(trustedCertificates, creds.trustedCertificates) &&
                ((creds.clientKey == null) ? (clientKey == null) :
                    (clientKey != null && clientKey.equals(creds.clientKey)));
    }
    
    /**
     * Equal instances hash the same because both sides XOR the same field hashes. XOR also means
     * that two equal certificates in one array cancel out: seed ^ h ^ h leaves the seed.
     */
    public int hashCode()
    {
        boolean singleIteration = AsxrHelper.singleIteration;
        // Null fields leave the seed untouched, so an instance whose fields are all null hashes to
        // 0x43298073.
        int hash = 0x43298073;

        if(host != null)
            hash ^= host.hashCode();
        
        if(clientKey != null)
            hash ^= clientKey.hashCode();
        
        if(clientCertificateChain != null) {
            for (int i = 0; i < clientCertificateChain.length; i++) {
                if(clientCertificateChain[i] != null)
                    hash ^= clientCertificateChain[i].hashCode();
                // When singleIteration is true, the loop stops after index 0 even if that element
                // was null; a chain of 3 certificates then adds only its first one's hash.
                if(singleIteration) break;
            }
        }
        
        if(trustedCertificates != null) {
            for (int i = 0; i < trustedCertificates.length; i++) {
                if(trustedCertificates[i] != null)
                    hash ^= trustedCertificates[i].hashCode();
                if(singleIteration) break;
            }
        }
        
        return hash;
    }
    
    public String getHost()
    {
        return host;
    }

    public PrivateKey getClientKey()
    {
        return clientKey;
    }
    public X509Certificate[] getClientCertificateChain()
    {
        return clientCertificateChain;
    }
    public X509Certificate[] getTrustedCertificates()
    {
        return trustedCertificates;
    }
}

/*
 * Makes RSA key material and self-signed certificates. getKeyPair gives a fresh pair, and
 * generateCertificate certifies that pair's public key under one name, used as both subject and
 * issuer, signing with the same pair's private key. The two belong together, because the signature
 * verifies only against the pair's own public key.
 */
package com.valtarex.lib.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and self-signed X.509 certificates, on BouncyCastle.
 */
public class PKIHelper
{
    /**
     * 365 days in milliseconds, 31,536,000,000; the long literal keeps the product from
     * overflowing int.
     */
    private static final long VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;

    private PKIHelper()
    {
    }

    /**
     * @return a new 2048-bit RSA key pair
     */
    public static KeyPair getKeyPair() throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Makes a certificate for the pair's public key, issued to and by the
     * given name and signed with the pair's private key, valid for a year.
     *
     * @param name the subject and issuer, an X.500 distinguished name
     * @param keyPair the key to certify and the key to sign with
     * @return the certificate
     */
    public static X509Certificate generateCertificate(String name, KeyPair keyPair)
        throws GeneralSecurityException, OperatorCreationException
    {
        X500Name subject = new X500Name(name);
        // One clock reading serves as both the serial number and the start of validity, so the
        // certificate expires exactly VALIDITY_MILLIS after it was made.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
            BigInteger.valueOf(now), new Date(now), new Date(now + VALIDITY_MILLIS), subject,
            keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}

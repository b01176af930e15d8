/*
 * Parses a DER RSAPublicKey into its modulus and exponent once, in the constructor. It holds them
 * as an RSAPublicKeySpec, which a JCA KeyFactory for RSA can turn into a PublicKey.
 */
package com.valtarex.lib.security;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * An RSA public key in its DER encoding, RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }
 */
public class RSAEncodedPublicKeySpec implements KeySpec
{
    private final RSAPublicKeySpec keySpec;

    public RSAEncodedPublicKeySpec(byte[] encodedKey) throws InvalidKeySpecException
    {
        try
        {
            RSAPublicKey key = RSAPublicKey.getInstance(encodedKey);
            keySpec = new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
        }
        catch (RuntimeException e)
        {
            throw new InvalidKeySpecException(e);
        }
    }

    public RSAPublicKeySpec getKeySpec()
    {
        return keySpec;
    }
}

package com.valtarex.lib.security;

import java.math.BigInteger;
import java.util.Arrays;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA public key in its DER encoding, RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }
 */
public class RSAEncodedPublicKeySpec implements KeySpec
{
    private final RSAPublicKeySpec keySpec;

    private int position = 0;

    public RSAEncodedPublicKeySpec(byte[] encodedKey) throws InvalidKeySpecException
    {
        try
        {
            int end = readHeader(encodedKey, 0x30) + position;
            BigInteger modulus = readInteger(encodedKey);
            BigInteger publicExponent = readInteger(encodedKey);
            if (position != end || end != encodedKey.length)
            {
                throw new InvalidKeySpecException();
            }
            keySpec = new RSAPublicKeySpec(modulus, publicExponent);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new InvalidKeySpecException(e);
        }
    }

    public RSAPublicKeySpec getKeySpec()
    {
        return keySpec;
    }

    private BigInteger readInteger(byte[] data) throws InvalidKeySpecException
    {
        int length = readHeader(data, 0x02);
        if (length == 0 || position + length > data.length)
        {
            throw new InvalidKeySpecException();
        }
        BigInteger value = new BigInteger(1, Arrays.copyOfRange(data, position, position + length));
        position += length;
        return value;
    }

    /**
     * Reads a tag and its length; returns the length.
     */
    private int readHeader(byte[] data, int tag) throws InvalidKeySpecException
    {
        if ((data[position++] & 0xff) != tag)
        {
            throw new InvalidKeySpecException();
        }
        int length = data[position++] & 0xff;
        if (length > 0x80 && length <= 0x84)
        {
            int count = length - 0x80;
            length = 0;
            for (int i = 0; i < count; i++)
            {
                length = (length << 8) | (data[position++] & 0xff);
            }
        }
        else if (length >= 0x80)
        {
            throw new InvalidKeySpecException();
        }
        if (length < 0)
        {
            throw new InvalidKeySpecException();
        }
        return length;
    }
}

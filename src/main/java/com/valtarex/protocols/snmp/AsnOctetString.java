/*
 * Holds the raw bytes of an octet string, writes and reads them unchanged, and prints them as
 * text, or as dotted decimal when the tag is IpAddress.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ASN.1 OCTET STRING (4); decoded replies also give IpAddress (64) and
 * Opaque (68) in this form.
 */
public class AsnOctetString extends AsnObject {
	private byte[] value;

	public AsnOctetString(String value) {
		// getBytes uses the platform default charset.
		this(value.getBytes());
	}

	public AsnOctetString(byte[] value) {
		super(4);
		this.value = value;
	}

	@Override
	public String getStringValue() {
		// Tag 64 is IpAddress, printed one unsigned byte per part; bytes C0 A8 00 01 print as
		// 192.168.0.1.
		if (tag != 64)
			return new String(value);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length; i++)
			sb.append(i > 0 ? "." : "").append(value[i] & 255);
		return sb.toString();
	}

	@Override
	public void encodeValue(DataOutputStream out) throws IOException {
		out.write(value);
	}

	@Override
	public int getSizeOfValueField() {
		return value.length;
	}

	@Override
	public void decodeValue(DataInputStream in, int length) throws IOException {
		// The value is replaced by exactly length bytes, and EOFException is thrown if the stream
		// ends first.
		value = new byte[length];
		in.readFully(value);
	}
}

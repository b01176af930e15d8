/*
 * Wraps a numeric field identifier and a raw byte payload as one message field, with readers that
 * interpret the payload as a big-endian short or long, a first byte, text in a named charset, an
 * X.509 certificate, or a public or private key. Static factories do the reverse encoding and
 * build the field. Readers log a failure and return null, while factories log and throw
 * ExceptionRequestFailed. Log labels, the charset name and the algorithm names come from the
 * static strings table, which is built during class initialisation by running toChars and then
 * decodeString on each entry.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class MessageField {
	/**
	 * Stores the array reference as given without copying, so later changes to the caller's array
	 * show up in this field.
	 */
	public MessageField(int fieldId, byte[] fieldData) {
		this.fieldId = fieldId;
		this.fieldData = fieldData;
	}
	
	public int getFieldId() {
		return fieldId;
	}
	
	/**
	 * Returns the stored array itself, so a caller that writes into it changes this field.
	 */
	public byte[] getFieldData() {
		return fieldData;
	}
	
	/**
	 * readShort takes the first two bytes big-endian and ignores any extra bytes. For example
	 * {0x01, 0x02} gives 258. With fewer than two bytes the EOFException is logged with the
	 * payload length and null is returned.
	 */
	public Short getShort() {
		Short retValue = null;	
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fieldData));
		
		try {
			retValue = new Short(dis.readShort());
		} catch (IOException e) {
			Trace.logInfo(strings[34],
					strings[35] + fieldData.length + "");
		}
		
		return retValue;
	}
	
	/**
	 * Needs at least eight bytes, read big-endian. For example, seven zero bytes followed by 0x01
	 * give 1. A shorter payload is logged and yields null.
	 */
	public Long getLong() {
		Long retValue = null;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fieldData));
		
		try {
			retValue = new Long(dis.readLong());
		} catch (IOException e) {
			Trace.logInfo(strings[31], 
					strings[30] + fieldData.length + "");
		}

		return retValue;
	}
	
	/**
	 * Only the first byte is used, and it is signed, so 0xFF reads back as -1. An empty payload
	 * gives null.
	 */
	public Byte getByte() {
		Byte retValue = null;
		
		if (fieldData.length > 0) {
			retValue = new Byte(fieldData[0]);		
		} else {
			Trace.logInfo(strings[17], 
					strings[18] + fieldData.length + "");
		}
		
		return retValue;
	}
	
	/**
	 * Decodes the whole payload with the charset named by strings[41]. If the runtime does not
	 * support that name, null is returned instead of a string.
	 */
	public String getUTF() {
		String retValue = null;
		
		try {
			retValue = new String(fieldData, strings[41]);
		} catch (UnsupportedEncodingException e) {
			Trace.logInfo(strings[42],
					strings[43]);
		}
		
		return retValue;
	}
	
	/**
	 * The factory type comes from strings[6]. Malformed certificate bytes raise
	 * CertificateException, which is logged, and the method returns null.
	 */
	public X509Certificate getX509Cert() {
		X509Certificate retValue = null;
		CertificateFactory cf;
		
		try {
			cf = CertificateFactory.getInstance(strings[6]);
			retValue = (X509Certificate)cf.generateCertificate(
					new ByteArrayInputStream(fieldData));
		} catch (CertificateException e) {
			Trace.logError(strings[5],
					strings[4], e);
		}

		return retValue;
	}
	
	/**
	 * Expects DER-encoded SubjectPublicKeyInfo bytes. An unknown algorithm and an unparsable
	 * encoding are logged under separate labels, and both give null.
	 */
	public PublicKey getX509PublicKey() {
		PublicKey retValue = null;
		KeyFactory keyFactory;
		X509EncodedKeySpec pks;
		
		try {
			pks = new X509EncodedKeySpec(fieldData);	
			keyFactory = KeyFactory.getInstance(strings[26]);
			retValue = keyFactory.generatePublic(pks);
		} catch (NoSuchAlgorithmException e) {
			Trace.logError(strings[25],
					strings[29], e);
		} catch (InvalidKeySpecException e) {
			Trace.logError(strings[28], 
					strings[27], e);
		}
		
		return retValue;
	}
	
	/**
	 * The payload is wrapped in RSAEncodedPublicKeySpec, and the key spec it supplies is what the
	 * KeyFactory for strings[7] turns into a key.
	 */
	public PublicKey getRSAPublicKey() {
		PublicKey retValue = null;
		RSAEncodedPublicKeySpec spec;
		KeyFactory keyFactory;
		
		try {
			spec = new RSAEncodedPublicKeySpec(fieldData);
			keyFactory = KeyFactory.getInstance(strings[7]);
			retValue = keyFactory.generatePublic(spec.getKeySpec());
		} catch (NoSuchAlgorithmException e) {
			Trace.logError(strings[11],
					strings[8], e);
		} catch (InvalidKeySpecException e) {
			Trace.logError(strings[9],
					strings[10], e);
		}
		
		return retValue;
	}
	
	/**
	 * Expects PKCS#8-encoded bytes for the algorithm named by strings[37]. On either failure it
	 * returns null.
	 */
	public PrivateKey getPrivateKey() {
		PrivateKey retValue = null;
		PKCS8EncodedKeySpec pks;
		KeyFactory keyFactory;
		
		try {
			pks = new PKCS8EncodedKeySpec(fieldData);
			keyFactory = KeyFactory.getInstance(strings[37]);
			retValue = keyFactory.generatePrivate(pks);
		} catch (NoSuchAlgorithmException e) {
			Trace.logError(strings[36],
					strings[40], e);
		} catch (InvalidKeySpecException e) {
			Trace.logError(strings[38], 
					strings[39], e);
		}
		
		return retValue;
	}
	
	/**
	 * A null value is rejected with a logged error and an exception rather than producing an empty
	 * field.
	 */
	public static MessageField createMessageFieldUTF(int fieldId, String val)
			throws ExceptionRequestFailed {
		byte[] fieldData;
		
		if (val != null) {
			try {
				fieldData = val.getBytes(strings[16]);
			} catch (UnsupportedEncodingException e) {
				Trace.logError(strings[12],
						strings[14] + fieldId + "", e);
				throw new ExceptionRequestFailed();
			}
		} else {
			Trace.logError(strings[13],
			strings[15] + fieldId + "");
			throw new ExceptionRequestFailed();
		}
				
		return new MessageField(fieldId, fieldData);	
	}
	
	/**
	 * writeShort keeps only the low 16 bits of val. For example, 70000 (0x11170) is stored as 0x11
	 * 0x70 and reads back through getShort as 4464.
	 */
	public static MessageField createMessageFieldShort(int fieldId, int val) 
			throws ExceptionRequestFailed {
		byte[] fieldData;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// DataOutputStream declares IOException, so this catch is required by the compiler even
		// though the target is an in-memory stream.
		try {
			dos.writeShort(val);
		} catch (IOException e) {
			Trace.logError(strings[20],
					strings[19] + fieldId + "", e);
			throw new ExceptionRequestFailed();
		}
		
		fieldData = baos.toByteArray();
		return new MessageField(fieldId, fieldData);
	}
	
	/**
	 * Always produces exactly eight big-endian bytes, matching what getLong reads.
	 */
	public static MessageField createMessageFieldLong(int fieldId, long val)
			throws ExceptionRequestFailed {
		byte[] fieldData;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			dos.writeLong(val);
		} catch (IOException e) {
			Trace.logError(strings[33],
					strings[32] + fieldId + "", e);			
			throw new ExceptionRequestFailed();
		}
		
		fieldData = baos.toByteArray();
		return new MessageField(fieldId, fieldData);
	}
	
	/**
	 * Only the low 8 bits are stored. For example, 300 becomes 44, and 200 reads back through
	 * getByte as -56.
	 */
	public static MessageField createMessageFieldByte(int fieldId, int val)
			throws ExceptionRequestFailed {
		byte[] fieldData;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			dos.writeByte(val);
		} catch (IOException e) {
			Trace.logError(strings[46],
					strings[47] + fieldId + "", e);
			throw new ExceptionRequestFailed();
		}
		
		fieldData = baos.toByteArray();
		return new MessageField(fieldId, fieldData);
	}
	
	public static MessageField createMessageFieldX509Cert(int fieldId, X509Certificate val) 
			throws ExceptionRequestFailed {
		byte[] fieldData;
			
		try {
			// getEncoded returns the DER form, which getX509Cert can parse again.
			fieldData = val.getEncoded();
		} catch (CertificateEncodingException e) {
			Trace.logError(strings[2],
					strings[3] + fieldId + "", e);
			throw new ExceptionRequestFailed();
		}
		
		return new MessageField(fieldId, fieldData);	
	}
	
	public static MessageField createMessageFieldPrivateKey(int fieldId, PrivateKey val)
			throws ExceptionRequestFailed {
		byte[] fieldData;
		
		// The key's getFormat result must match one of the two accepted names; a key with no
		// format, or another format, is refused before any bytes are taken.
		if (isPrivateKeyFormat(val.getFormat())) {
			fieldData = val.getEncoded();
		} else {
			Trace.logError(strings[24], 
					strings[23]);
			throw new ExceptionRequestFailed();
		}
		
		return new MessageField(fieldId, fieldData);
	}
	
	public static MessageField createMessageFieldPublicKey(int fieldId, PublicKey val)
			throws ExceptionRequestFailed {
		byte[] fieldData;
		
		// Same gate as for private keys, but checked against the public-key format names.
		if (isPublicKeyFormat(val.getFormat())) {
			fieldData = val.getEncoded();
		} else {
			Trace.logError(strings[1],
					strings[0]);
			throw new ExceptionRequestFailed();
		}		
		
		return new MessageField(fieldId, fieldData);
	}
	
	/**
	 * Compares case-insensitively against strings[45] and strings[44]; a null format is treated as
	 * unsupported.
	 */
	private static boolean isPublicKeyFormat(String format) {
		if (format != null) {
			if (format.equalsIgnoreCase(strings[45]) ||
				format.equalsIgnoreCase(strings[44])) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Compares case-insensitively against strings[22] and strings[21], and returns false for null.
	 */
	private static boolean isPrivateKeyFormat(String format) {	
		if (format != null) {
			if (format.equalsIgnoreCase(strings[22]) ||
				format.equalsIgnoreCase(strings[21])) {
				return true;		
			} else {
				return false;		
			}
		} else {
			return false;
		}
	}
	
	/* First step of the string decoding: single characters get an extra XOR */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1b;
		}
		return chars;
	}
	
	/* Second step of the string decoding: XOR with a repeating five-value key */
	private static String decodeString(char[] chars) {
		// The key depends only on position modulo 5. For example, index 7 gives 7 % 5 = 2, so key
		// 122 is used. A one-character input therefore gets 0x1b from toChars and then 83 here.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 83;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes each table entry the canonical instance of its text.
		return new String(chars).intern();
	}
	
	/**
	 * Identifies the field; no check is made on its value.
	 */
	private int fieldId;
	
	private byte[] fieldData;
	/**
	 * Entries are looked up only by position, so inserting, removing or reordering one shifts
	 * every strings[n] lookup above it. The static methods are callable here even though the array
	 * is declared after them.
	 */
	private static final String[] strings = {
		decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
		decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars(""))
	};
}

package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * Holds information about an SNMP device
 *
 */
public class SnmpPeer {
	private static final int DEFAULT_TIMEOUT = Integer.parseInt(System.getProperties().getProperty(decodeString(decodeChars("")),
			Integer.toString(8000)));

	public static final int DEFAULT_RETRIES = Integer
		.parseInt(System.getProperties().getProperty(decodeString(decodeChars("")), Integer.toString(2)));
	public static final String DEFAULT_COMMUNITY = System.getProperties().getProperty(decodeString(decodeChars("")),
			decodeString(decodeChars("")));

	private int timeout = DEFAULT_TIMEOUT;
	private int retryCount = DEFAULT_RETRIES;
	private String community = DEFAULT_COMMUNITY;
	private String writeCommunity = null;
	private InetAddress address;

	private enumSNMPversion snmpVersion = enumSNMPversion.v1;
	private enumSNMPv3SecurityLevel v3SecurityLevel;
	private String v3UserName;
	private String v3SecurityName;
	private String v3AuthPassword;
	private String v3PrivPassword;
	private enumSNMPv3AuthType v3AuthType;
	private enumSNMPv3PrivType v3PrivType;

	/**
	 * Constructs a new SnmpPeer.
	 *
	 */
	public SnmpPeer(InetAddress address) {
		this.address = address;
	}

	/**
	 * Timeout in milliseconds.
	 */
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * Timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int retries) {
		this.retryCount = retries;
	}

	/**
	 * Community string used for read and write requests, unless getWriteCommunity
     * returns a non-null value.
	 * @return Returns the community.
	 */
	public String getCommunity() {
		return this.community;
	}

	/**
	 * Community string used for read and write requests, unless getWriteCommunity
     * returns a non-null value.
	 * @param community The community to set.
	 */
	public void setCommunity(String community) {
		this.community = community;
	}

	/**
	 * Community string used for write requests.  If this is null, then
     * getCommunity can be used for both read and write requests.
     * @return Returns the writeCommunity
     */
    public String getWriteCommunity() {
        if (writeCommunity != null)
            return writeCommunity;
        else
            return community;
    }

    /**
     * Community string used for write requests.  If this is null, then
     * getCommunity can be used for both read and write requests.
     * @param writeCommunity the writeCommunity to set
     */
    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    /**
	 * @return Returns the address.
	 */
	public InetAddress getAddress() {
		return this.address;
	}

	/**
	 * @param address The address to set.
	 */
	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public enumSNMPv3SecurityLevel getV3SecurityLevel() {
		return this.v3SecurityLevel;
	}

	public void setV3SecurityLevel(enumSNMPv3SecurityLevel v3SecurityLevel) {
		this.v3SecurityLevel = v3SecurityLevel;
	}

	public String getV3UserName() {
		return this.v3UserName;
	}

	public void setV3UserName(String v3UserName) {
		this.v3UserName = v3UserName;
	}

	public String getV3SecurityName() {
		return this.v3SecurityName;
	}

	public void setV3SecurityName(String v3SecurityName) {
		this.v3SecurityName = v3SecurityName;
	}

	public String getV3AuthPassword() {
		return this.v3AuthPassword;
	}

	public void setV3AuthPassword(String v3AuthPassword) {
		this.v3AuthPassword = v3AuthPassword;
	}

	public String getV3PrivPassword() {
		return this.v3PrivPassword;
	}

	public void setV3PrivPassword(String v3PrivPassword) {
		this.v3PrivPassword = v3PrivPassword;
	}

	public enumSNMPv3AuthType getV3AuthType() {
		return this.v3AuthType;
	}

	public void setV3AuthType(enumSNMPv3AuthType v3AuthType) {
		this.v3AuthType = v3AuthType;
	}

	public enumSNMPversion getSnmpVersion() {
		return this.snmpVersion;
	}

	public void setSnmpVersion(enumSNMPversion snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public enumSNMPv3PrivType getV3PrivType() {
		return this.v3PrivType;
	}

	public void setV3PrivType(enumSNMPv3PrivType v3PrivType) {
		this.v3PrivType = v3PrivType;
	}

	public enum enumSNMPversion {
		v1
	}

	public enum enumSNMPv3SecurityLevel {
	}

	public enum enumSNMPv3AuthType {
	}

	public enum enumSNMPv3PrivType {
		AES_128, AES_192, AES_256;

		public String getValue() {
			return name();
		}
	}

	// Decodes the obfuscated string constants.
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x39;
		}
		return chars;
	}

	private static String decodeString(char chars[]) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

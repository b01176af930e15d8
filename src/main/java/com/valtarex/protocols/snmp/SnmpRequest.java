package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpRequest {
	protected InetAddress m_addr;
	protected String m_szCommunity;
	protected int m_nTimeout;
	protected int m_nRetries;
	protected VarBindList m_vblist;
	protected int m_nRequestType;
	protected int m_nRequestId;
	protected int m_nErrorStatus;
	protected int m_nErrorIndex;
	protected boolean m_bResponse;

	protected String m_szUsername = null;

	private static int requestIdCounter=0;

	private static final String messages[] = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	/**
	 * Create a new SNMP request.
	 * @param vblist
	 * @param addr
	 * @param szCommunity
	 * @param nRequestType
	 * @param nTimeout
	 * @param nRetries
	 */
	public SnmpRequest(VarBindList vblist, InetAddress addr, String szCommunity,
			int nRequestType, int nTimeout, int nRetries) {

		m_addr = addr;
		m_vblist = vblist;
		m_szCommunity = szCommunity;
		m_nTimeout = nTimeout;
		m_nRetries = nRetries;
		m_nRequestType = nRequestType;

		m_nRequestId = generateRequestId();

		m_nErrorStatus = 0;
		m_nErrorIndex = 0;

		m_bResponse = false;
	}

	/**
	 * @return Returns the m_nErrorStatus.
	 */
	public int getErrorStatus() {
		return m_nErrorStatus;
	}

	public String getErrorStatusMessage() {
		String message = null;
		switch (m_nErrorStatus) {
			case SnmpErrorStatus.NORESOURCE:
				message = messages[3];
				break;
			case SnmpErrorStatus.NOERROR:
				message = messages[2];
				break;
			case SnmpErrorStatus.TOOBIG:
				message = messages[6];
				break;
			case SnmpErrorStatus.NOSUCHNAME:
				message = messages[0] + m_nErrorIndex;
				break;
			case SnmpErrorStatus.BADVALUE:
				message = messages[4] + m_nErrorIndex;
				break;
			case SnmpErrorStatus.READONLY:
				message = messages[7] + m_nErrorIndex;
				break;
			case SnmpErrorStatus.GENERR:
				message = messages[8] + m_nErrorIndex;
				break;
			case SnmpErrorStatus.TIMEOUT:
				message = messages[5];
				break;
			default:
				message = messages[1] + m_nErrorIndex;
				break;
		}
		return message;
	}

	/**
	 * @param errorStatus The m_nErrorStatus to set.
	 */
	public void setErrorStatus(int errorStatus) {
		m_nErrorStatus = errorStatus;
	}

	/**
	 * @return Returns the m_nErrorIndex.
	 */
	public int getErrorIndex() {
		return m_nErrorIndex;
	}

	/**
	 * @param errorIndex The m_nErrorIndex to set.
	 */
	public void setErrorIndex(int errorIndex) {
		m_nErrorIndex = errorIndex;
	}

	/**
	 * @return Returns the m_vblist.
	 */
	public VarBindList getVarBindList() {
		return m_vblist;
	}

	/**
	 * Community to use.
	 */
	public String getCommunity() {
		return m_szCommunity;
	}

	/**
	 * @return Returns the addr.
	 */
	public InetAddress getAddress() {
		return m_addr;
	}

	/**
	 * @return Returns the requestId.
	 */
	public int getRequestId() {
		return m_nRequestId;
	}

	/**
	 * @return Returns the requestType.
	 */
	public int getRequestType() {
		return m_nRequestType;
	}

	/**
	 * @param requestType The requestType to set.
	 */
	public void setRequestType(int requestType) {
		m_nRequestType = requestType;
	}

	/**
	 * @return Returns the timeout.
	 */
	public int getTimeout() {
		return m_nTimeout;
	}

	/**
	 * @return Returns the retries.
	 */
	public int getRetries() {
		return m_nRetries;
	}

	/**
	 * @param vblist new variable binding list to be used for the request.
	 */
	public void setNewVarBindList(VarBindList vblist) {
		m_nRequestId = generateRequestId();
		m_nErrorStatus = 0;
		m_nErrorIndex = 0;
		m_bResponse = false;

		m_vblist = vblist;
	}

	/**
	 * @param response The response to set.
	 */
	public void setResponse(GetResponse response) {
		m_nErrorStatus = response.getErrorStatus();
		m_nErrorIndex = response.getErrorIndex();
		m_vblist = response.getVarBindList();
		m_bResponse = true;
	}

	/**
	 * @return boolean value indicating if a response for this request has been received.
	 */
	public boolean isResponseAvailable() {
		return m_bResponse;
	}

	/**
	 * This is a username for configuring the request for use with SNMPv3.
	 * It has no affect on protocol encoding.
	 * @return user name for this request, or null if not set
	 */
	public String getUsername() {
		return m_szUsername;
	}

	/**
	 * This is a username for configuring the request for use with SNMPv3.
	 * It has no affect on protocol encoding.
	 * @param szUserName for this request.
	 */
	public void setUsername(String szUserName) {
		m_szUsername = szUserName;
	}

	/**
	 * @return new request id.
	 */
	private synchronized static int generateRequestId() {
		return requestIdCounter++;
	}

	// Decodes the obfuscated string constants.
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x48;
		}
		return chars;
	}

	private static String decodeString(char chars[]) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 107;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 72;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * This class is used to hold information about a session: its type, address,
 * credentials, certificate files, timeout and retries.
 */
public class SnmpSessionInfo {

    /**
     * Indicates that there is no established session.
     */
    public static final int SESSION_TYPE_NONE = 0;

    /**
     * Indicates that a snmp session is currently established.
     */
    public static final int SESSION_TYPE_SNMP = 1;

    /**
     * Indicates that a asmp session is currently established.
     */
    public static final int SESSION_TYPE_ASMP = 2;

    /**
     * Indicates that a aidp session is currently established.
     */
    public static final int SESSION_TYPE_AIDP = 3;

    int sessionType = SESSION_TYPE_NONE;
    InetAddress address = null;
    String username = "";
    String communityPassword = "";
    int timeout = 30;
    int retries = 3;
    boolean ssl = false;

	/**
	 * Location of client certificate file
	 */
	public String m_szClientCertFile = "";

	/**
	 * Passphrase used for client certificate file
	 */
	public String m_szClientFilePassphrase = "";

	/**
	 * Location of certificate authentication file
	 */
	public String m_szCertAuthCertFile = "";

    /**
     * Creates a session info object that indicates that no session exists.
     */
    public SnmpSessionInfo() {
        setSessionInfo(SESSION_TYPE_NONE, false, null, "", "", "", "", "", 30, 3);
    }

    /**
     * Creates a session info object
     * @param sessionType how the client set the session info
     * @param ssl true if the session is ssl
     * @param addr
     * @param username
     * @param communityPassword
     * @param timeout
     * @param retries
     */
    public SnmpSessionInfo(int sessionType, boolean ssl, InetAddress addr, String username,
            String communityPassword, int timeout, int retries) {
        setSessionInfo(sessionType, ssl, addr, username, communityPassword, "", "", "", timeout, retries);
    }

    /**
     * Creates a session info object
     * @param sessionType how the client set the session info
     * @param ssl boolean value indicating if the session uses ssl
     * @param addr ip address
     *
     * @param username username for authentication
     * @param communityPassword password for authentication
     * @param szClientCertFile location of client certificate file for certificate authentication
     * @param szClientFilePassphrase passphrase for client certificate file
     * @param szCertAuthCertFile location of certificate authentication file for certificate authentication
     * @param timeout timeout to use for snmp
     * @param retries number of retries used for snmp
     */
    public SnmpSessionInfo(int sessionType, boolean ssl, InetAddress addr, String username,
            String communityPassword, String szClientCertFile, String szClientFilePassphrase, String szCertAuthCertFile,
            int timeout, int retries) {
        setSessionInfo(sessionType, ssl, addr, username, communityPassword, szClientCertFile, szClientFilePassphrase, szCertAuthCertFile, timeout, retries);
    }

    /**
	 * Sets session info.
	 *
	 * @param sessionType
	 * @param ssl
	 *            boolean value indicating if the session uses ssl
	 * @param addr
	 *            ip address
	 * @param username
	 *            username for authentication
	 * @param communityPassword
	 *            password for authentication
	 * @param szClientCertFile
	 *            location of client certificate file for certificate
	 *            authentication
	 * @param szClientFilePassphrase
	 *            passphrase for client certificate file
	 * @param szCertAuthCertFile
	 * 			  location of certificate authentication file for certificate authentication
	 * @param timeout
	 *            timeout to use for snmp
	 * @param retries
	 *            number of retries used for snmp
	 */
	public void setSessionInfo(int sessionType, boolean ssl, InetAddress addr, String username,
			                   String communityPassword, String szClientCertFile,
			                   String szClientFilePassphrase, String szCertAuthCertFile,
			                   int timeout, int retries) {

        this.sessionType = sessionType;
        this.ssl = ssl;
        this.address = addr;
        this.username = username;
        this.communityPassword = communityPassword;
        this.m_szClientCertFile = szClientCertFile;
        this.m_szClientFilePassphrase = szClientFilePassphrase;
        this.m_szCertAuthCertFile = szCertAuthCertFile;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * Sets session type to SESSION_TYPE_NONE
     */
    public void setSessionInfoNone() {
        setSessionInfo(SESSION_TYPE_NONE, false, null, "", "", "", "", "", 30, 3);
    }

    /**
     * @return the sessionType
     */
    public int getSessionType() {
        return sessionType;
    }

    /**
     * @return the ssl
     */
    public boolean isSSL() {
        return ssl;
    }

    /**
     * @return the address
     */
    public InetAddress getAddress() {
        return address;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the communityPassword
     */
    public String getCommunityPassword() {
        return communityPassword;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @return the retries
     */
    public int getRetries() {
        return retries;
    }

	public String getClientCertFile() {
		return m_szClientCertFile;
	}

    public String getCertAuthCertFile() {
        return m_szCertAuthCertFile;
    }

    public String getClientCertFilePassphrase() {
		return m_szClientFilePassphrase;
	}
}

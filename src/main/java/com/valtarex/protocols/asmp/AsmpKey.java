/*
 * Holds the credentials for one appliance address in one of two forms. One is certificate-based: a
 * private key, a client certificate and a trusted certificate. The other is username and password.
 * The constructor used sets certificateBased and leaves the other form's fields null. equals
 * compares all seven fields, but hashCode uses only the address. Equal keys therefore always have
 * equal hashes, and keys for the same address share a hash.
 */
package com.valtarex.protocols.asmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class AsmpKey
{
    private String address = null;
    private boolean certificateBased = false;
    private PrivateKey privateKey = null;
    private X509Certificate clientCertificate = null;
    private X509Certificate trustedCertificate = null;
    private String username = null;
    private String password = null;

    /**
     * Username and password stay null with this constructor.
     */
    public AsmpKey(String address, PrivateKey privateKey, X509Certificate clientCertificate, X509Certificate trustedCertificate)
    {
        this.address = address;
        this.privateKey = privateKey;
        this.clientCertificate = clientCertificate;
        this.trustedCertificate = trustedCertificate;
        certificateBased = true;
    }

    /**
     * The private key and both certificates stay null with this constructor.
     */
    public AsmpKey(String address, String username, String password)
    {
        this.address = address;
        this.username = username;
        this.password = password;
        certificateBased = false;
    }

    /**
     * @return Returns the address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return Returns the certificateBased.
     */
    public boolean isCertificateBased() {
        return certificateBased;
    }

    /**
     * @return Returns the privateKey.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return Returns the clientCertificate.
     */
    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    /**
     * @return Returns the trustedCertificate.
     */
    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument or an object of another type fails instanceof, so the result is false.
        if (!(obj instanceof AsmpKey)) {
            return false;
        }
        AsmpKey key = (AsmpKey) obj;
        return valuesEqual(address, key.address) &&
            certificateBased == key.certificateBased &&
            valuesEqual(privateKey, key.privateKey) &&
            valuesEqual(clientCertificate, key.clientCertificate) &&
            valuesEqual(trustedCertificate, key.trustedCertificate) &&
            valuesEqual(username, key.username) &&
            valuesEqual(password, key.password);
    }

    /**
     * Two nulls count as equal and a single null does not. Otherwise the result comes from
     * a.equals(b), so certificates and keys compare by their own equals.
     */
    private boolean valuesEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        if (b == null) {
            return false;
        }
        return a.equals(b);
    }
}

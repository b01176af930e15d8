/*
 * Describes where and how to send an SNMP request: protocol, IP, port, version string, community,
 * OID list, PDU type, retries and timeout. Each constructor first fills the fields it may set from
 * a table of defaults, then overwrites the ones passed in. Fields not passed keep their defaults,
 * and the PDU type starts as GET. SNMPv3Provider reads the getters to build the address string,
 * target and PDU, and SNMPv3SecureTargetAddress extends the class with security settings.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.PDU;

public class SNMPv3TargetAddress
{
    /**
     * These fields are package-private, so code in this package can set them directly. When the
     * provider builds the address, a null or empty protocol or port is replaced again by the
     * provider's own defaults.
     */
    String ip, port, protocol, snmpVersion, comunity;
    /**
     * The list passed to a constructor or setOid is kept by reference, so addOid adds to the
     * caller's list. If a null list was passed, addOid throws NullPointerException.
     */
    ArrayList<String> oid = new ArrayList<String>();
    protected int pduType;
    /**
     * Only the provider's v3 user target reads these values; community targets use their own fixed
     * 2 retries and 2000 ms.
     */
    private int retries = 2;
    private long timeoutMs = 4000;

    /**
     * The port, version and community keep table defaults. The protocol default is replaced at
     * once by the argument, even when the argument is null.
     */
    public SNMPv3TargetAddress(String protocol, String ip, ArrayList<String> oid)
    {
        this.protocol = strings[4];
        port = strings[6];
        snmpVersion = strings[7];
        this.oid = new ArrayList<String>();
        comunity = strings[5];
        pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.oid = oid;

    }

    /**
     * Like the three-argument constructor, but the version also comes from the caller. Port and
     * community keep table defaults.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String snmpVersion,
            ArrayList<String> oid)
    {
        this.protocol = strings[2];
        port = strings[1];
        this.snmpVersion = strings[3];
        this.oid = new ArrayList<String>();
        comunity = strings[0];
        pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
    }

    /**
     * Only the community keeps its table default here.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String port,
            String snmpVersion, ArrayList<String> oid)
    {
        this.protocol = strings[17];
        this.port = strings[16];
        this.snmpVersion = strings[18];
        this.oid = new ArrayList<String>();
        comunity = strings[15];
        pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
    }

    /**
     * The only constructor that keeps the default protocol, since it takes no protocol argument.
     */
    public SNMPv3TargetAddress(String ip, ArrayList<String> oid)
    {
        this.protocol = strings[22];
        port = strings[19];
        snmpVersion = strings[20];
        this.oid = new ArrayList<String>();
        comunity = strings[21];
        pduType = PDU.GET;
        this.ip = ip;
        this.oid = oid;
    }

    /**
     * Every address field comes from the arguments, so all table defaults here are overwritten.
     * Only pduType, retries and timeout keep their defaults.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String port,
            String snmpVersion, ArrayList<String> oid, String community)
    {
        this.protocol = strings[13];
        this.port = strings[12];
        this.snmpVersion = strings[11];
        this.oid = new ArrayList<String>();
        this.comunity = strings[14];
        pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
        this.comunity = community;
    }

    public ArrayList<String> getOid()
    {
        return oid;
    }

    public void setOid(ArrayList<String> oid)
    {
        this.oid = oid;
    }

    /**
     * Appends to the list currently held, which may be the caller's own list.
     */
    public void addOid(String oidNumber)
    {
        oid.add(oidNumber);
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion)
    {
        this.snmpVersion = snmpVersion;
    }

    public String getComunity()
    {
        return comunity;
    }

    public void setComunity(String comunity)
    {
        this.comunity = comunity;
    }

    public String toString()
    {
        // Puts a table label before the protocol, the IP and the port; a null field prints as
        // "null".
        StringBuilder builder = new StringBuilder();
        builder.append(strings[10] + protocol);
        builder.append(strings[9] + ip);
        builder.append(strings[8] + port);
        return builder.toString();
    }

    public int getPduType()
    {
        return pduType;
    }

    public void setPduType(int pduType)
    {
        this.pduType = pduType;
    }

    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs)
    {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Holds the constructor defaults and the toString labels, built once when the class loads.
     * Each constructor reads its own group of indexes.
     */
    private final static String[] strings = {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

    /**
     * Only a one-character input is XORed, with '1'; longer inputs are returned unchanged.
     */
    private static char[] toXorChars(final String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= '1';
        }
        return chars;
    }

    /**
     * The key cycles through 'r', 'N', 'l', 'e', '1' by index modulo 5. For example, index 9 gives
     * 9 % 5 = 4 and is XORed with '1'. The array is changed in place and the result is interned.
     */
    private static String decodeString(final char[] s)
    {
        final char[] chars = s;

        for (int i = 0, l = chars.length; i < l; i++)
        {
            char c;
            switch (i % 5)
            {
                case 1:
                    c = 'N';
                    break;
                case 2:
                    c = 'l';
                    break;
                case 3:
                    c = 'e';
                    break;
                case 4:
                    c = '1';
                    break;
                default: // 0
                    c = 'r';
                    break;
            }
            chars[i] ^= c;
        }

        return new String(chars).intern();
    }
}

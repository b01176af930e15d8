/*
 * Holds the SNMPv3 security settings for a target, on top of the address, OID list and PDU type
 * inherited from SNMPv3TargetAddress. SNMPv3Provider reads these getters to build the USM user and
 * the UserTarget. Unless set explicitly, the authentication and privacy protocol OIDs are derived
 * on each call from the authType and privDES strings. The security level can be set as a
 * SecurityLevel constant or from text. The class keeps its own version string and overrides
 * getSnmpVersion, so callers never see the inherited version field.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress
{
    /**
     * Stays at no authentication and no privacy until a constructor or setter changes it.
     */
    private int secureLevel = SecurityLevel.NOAUTH_NOPRIV;
    private String userName, authType, privDES, securityName;
    private String authPassword, privPassword;
    /**
     * Explicit protocol OIDs. While they are null, getAuthID and getPrivDESID derive the OIDs from
     * authType and privDES instead.
     */
    private OID authID, privDESID;
    /**
     * Returned by the overriding getSnmpVersion. The parent's snmpVersion keeps whatever the
     * parent constructor set, and nothing here reads it.
     */
    private String snmpVersion2;

    /**
     * Only the IP and OIDs are given, and the authentication type and version take table defaults.
     * The user name, security name, passwords and privacy type stay null until their setters are
     * called. The level stays at no authentication and no privacy, and the PDU type stays at the
     * parent's GET.
     */
    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid)
    {
        super(ip, oid);
        authType = strings[8];
        snmpVersion2 = strings[7];
    }

    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid,
            int pduType, int security, String userName, String securityName,
            String aPassword, String pPassword, String authType, String privDES)
    {
        super(ip, oid);
        // The table default for authType is replaced a few lines below by the authType parameter,
        // so only the parameter's value remains.
        this.authType = strings[9];
        snmpVersion2 = strings[10];
        // Only this constructor sets pduType; the other one keeps the parent's GET.
        this.pduType = pduType;
        this.secureLevel = security;
        this.userName = userName;
        this.securityName = securityName;
        this.authPassword = aPassword;
        this.privPassword = pPassword;
        this.authType = authType;
        this.privDES = privDES;

    }

    /**
     * Overrides the parent getter, so the version check in SNMPv3Provider.createTarget reads
     * snmpVersion2.
     */
    public String getSnmpVersion()
    {
        return snmpVersion2;
    }

    public void setSnmpVersion(String snmpVersion)
    {
        this.snmpVersion2 = snmpVersion;
    }

    public String getAuthType()
    {
        return authType;
    }

    public String getPrivDES()
    {
        return privDES;
    }

    public void setPrivDES(String privDES)
    {
        this.privDES = privDES;
    }

    public void setAuthType(String authType)
    {
        this.authType = authType;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public int getSecureLevel()
    {
        return secureLevel;
    }

    public void setSecureLevel(int secureLevel)
    {
        this.secureLevel = secureLevel;
    }

    public String getSecurityName()
    {
        return securityName;
    }

    public void setSecurityName(String securityName)
    {
        this.securityName = securityName;
    }

    public String getAuthPassword()
    {
        return authPassword;
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }

    public String getPrivPassword()
    {
        return privPassword;
    }

    public void setPrivPassword(String privPassword)
    {
        this.privPassword = privPassword;
    }

    public OID getAuthID()
    {
        // An explicit authID always wins. Otherwise the result is derived on each call and not
        // stored, so changing authType later changes the answer. One table entry selects MD5 and
        // another SHA; anything else, null included, falls back to MD5.
        if (null == authID)
        {
            OID authIDTemp = null;
            if (strings[5].equals(authType))
                authIDTemp = AuthMD5.ID;
            else if (strings[4].equals(authType))
            {
                authIDTemp = AuthSHA.ID;
            }
            else
            {
                authIDTemp = AuthMD5.ID;
            }
            return authIDTemp;
        }
        else
            return authID;
    }

    public OID getPrivDESID()
    {
        // Follows the same pattern as getAuthID: an explicit privDESID wins and a derived value is
        // not stored. privDES is matched against the AES-128, AES-192 and AES-256 values of
        // SnmpPeer.enumSNMPv3PrivType, then against one table entry for DES. No match, null
        // included, gives DES.
        if (null == privDESID)
        {
            OID privDESIDTemp = null;
            if (SnmpPeer.enumSNMPv3PrivType.AES_128.getValue().equals(privDES))
                privDESIDTemp = PrivAES128.ID;
            else if (SnmpPeer.enumSNMPv3PrivType.AES_192.getValue().equals(privDES))
                privDESIDTemp = PrivAES192.ID;
            else if (SnmpPeer.enumSNMPv3PrivType.AES_256.getValue().equals(privDES))
                privDESIDTemp = PrivAES256.ID;
            else if (strings[6].equals(privDES))
                privDESIDTemp = PrivDES.ID;
            else
            {
                privDESIDTemp = PrivDES.ID;
            }
            return privDESIDTemp;
        }
        else
            return privDESID;
    }

    public void setAuthID(OID authID)
    {
        this.authID = authID;
    }

    public void setPrivDESID(OID privDESID)
    {
        this.privDESID = privDESID;
    }

    public void setSecurityLevel(String secLevel)
    {
        // Maps text to one of the three SecurityLevel constants, compared without case. Any other
        // text, null included, throws UnsupportedOperationException with the text appended to a
        // table prefix and leaves the level unchanged.
        if (strings[2].equalsIgnoreCase(secLevel))
        {
            this.secureLevel = SecurityLevel.NOAUTH_NOPRIV;
        }
        else if (strings[1].equalsIgnoreCase(secLevel))
        {
            this.secureLevel = SecurityLevel.AUTH_NOPRIV;
        }
        else if (strings[3].equalsIgnoreCase(secLevel))
        {
            this.secureLevel = SecurityLevel.AUTH_PRIV;
        }
        else
        {
            throw new UnsupportedOperationException(strings[0]
                    + secLevel);
        }
    }

    /**
     * Holds the constructor defaults, the protocol names matched by the getters and
     * setSecurityLevel, and the error prefix. The table is built once when the class loads.
     */
    private final static String[] strings = {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

    /**
     * Only a one-character input is XORed, with 0x1a; other inputs are returned as they are.
     */
    private static char[] toXorChars(final String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x1a;
        }
        return chars;
    }

    /**
     * The key cycles through 'm', 'U', 'U', '@', 0x1a by index modulo 5; for example, index 3 is
     * XORed with '@'. The array is changed in place and the result is interned.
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
                    c = 'U';
                    break;
                case 2:
                    c = 'U';
                    break;
                case 3:
                    c = '@';
                    break;
                case 4:
                    c = 0x1a;
                    break;
                default: // 0
                    c = 'm';
                    break;
            }
            chars[i] ^= c;
        }

        return new String(chars).intern();
    }
}

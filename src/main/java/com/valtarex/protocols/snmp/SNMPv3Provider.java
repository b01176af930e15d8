/*
 * Sends one SNMP request to the device described by an SNMPv3TargetAddress and returns the SNMP4J
 * ResponseEvent. sentEvent drives the path: buildAddressKey turns protocol, IP and port into an
 * address string, then createTarget closes any earlier session and opens a new UDP transport.
 * createTarget builds a USM user target for version 3 or a community target otherwise, and sendPdu
 * fills and sends the PDU. The Snmp session lives in a field shared across calls, so each send
 * replaces the previous session and disconnect closes the latest one. The strings used in
 * comparisons and messages come from a static table built when the class loads.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPv3Provider
{
    /**
     * Session used by the most recent send. It is null until the first send, is replaced by
     * createTarget on every call, and is closed by disconnect.
     */
    private Snmp snmp = null;
    private static final OID usmWrongDigestsOid = new OID(SnmpConstants.usmStatsWrongDigests);
    private static final OID usmUnknownUserOid = new OID(SnmpConstants.usmStatsUnknownUserNames);
    private static final OID usmUnsupportedLevelOid = new OID(SnmpConstants.usmStatsUnsupportedSecLevels);
    private SNMPv3TargetAddress targetAddress;

    public SNMPv3TargetAddress getTargetAddress()
    {
        return targetAddress;
    }

    public void setTargetAddress(SNMPv3TargetAddress targetAddress)
    {
        this.targetAddress = targetAddress;
    }

  /**
   * 
   * @param targetAddress
   * @param data
   * @return ResponseEvent
   * @throws IOException
   */
    public ResponseEvent sentEvent(SNMPv3TargetAddress targetAddress,
            final List<VariableBinding> data) throws IOException
    {
        // The result is whatever Snmp.send returns for the request. An IOException escapes if the
        // UDP transport cannot be created or cannot start listening.
        ResponseEvent response = null;
        Target target = null;

        // The order matters. createTarget parses this address and also creates the session that
        // sendPdu uses, so sendPdu called first would find snmp still null.
        String address = buildAddressKey(targetAddress);
        target = createTarget(address, targetAddress);

        response = sendPdu(targetAddress.getOid(), target, targetAddress.getPduType(),
                data);

        return response;
    }

    /**
     * Builds the session and the target together. The earlier session is closed first, then a new
     * UDP transport and Snmp are created. The transport starts listening only after the target is
     * ready, so the coming send can receive its reply.
     */
    private Target createTarget(String address, SNMPv3TargetAddress objSNMPTarget)
            throws IOException
    {
        Target target = null;
        Address targetAddress = GenericAddress.parse(address);
        UsmUser user = null;
        TransportMapping transport = null;

        disconnect();
        transport = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);

        // The version comes from getSnmpVersion, which SNMPv3SecureTargetAddress overrides with
        // its own field. It is matched without case against a table entry to choose the v3 branch.
        if (objSNMPTarget.getSnmpVersion().equalsIgnoreCase(strings[2]))
        {
            // SNMP v3

            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(
                    MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);

            // The v3 branch requires the target object to be an SNMPv3SecureTargetAddress. A plain
            // SNMPv3TargetAddress whose version matches here fails the cast with
            // ClassCastException.
            SNMPv3SecureTargetAddress objSNMPSecure = (SNMPv3SecureTargetAddress) objSNMPTarget;
            user = createUser(objSNMPSecure);
            // The user is stored in the USM under getUserName. The user's own name and the
            // target's security name both come from getSecurityName.
            usm.addUser(new OctetString(objSNMPSecure.getUserName()), user);
            target = createUserTarget(targetAddress, objSNMPSecure);
        }
        else
        {
            // SNMP v1 or v2c
            target = createCommunityTarget(targetAddress, objSNMPTarget.getSnmpVersion(),
                    objSNMPTarget.getComunity());
        }
        transport.listen();
        return target;
    }

    /**
     * 
     * @param objSNMPTarget
     * @return UsmUser
     */
    private UsmUser createUser(SNMPv3SecureTargetAddress objSNMPTarget)
    {
        // The security level decides which keys the user gets: none, authentication only, or
        // authentication plus privacy. Any other level value takes the full
        // authentication-and-privacy branch, including values outside the SecurityLevel constants.
        // The protocol OIDs come from getAuthID and getPrivDESID, which fall back to MD5 and DES.
        UsmUser user = null;
        if (SecurityLevel.NOAUTH_NOPRIV == objSNMPTarget.getSecureLevel())
        {
            user = new UsmUser(new OctetString(
                    objSNMPTarget.getSecurityName()), null, null, null, null);
        }
        else if (SecurityLevel.AUTH_NOPRIV == objSNMPTarget
                .getSecureLevel())
        {
            user = new UsmUser(new OctetString(
                    objSNMPTarget.getSecurityName()), objSNMPTarget.getAuthID(),
                    new OctetString(objSNMPTarget.getAuthPassword()), null, null);
        }
        else
        {
            user = new UsmUser(new OctetString(
                    objSNMPTarget.getSecurityName()), objSNMPTarget.getAuthID(),
                    new OctetString(objSNMPTarget.getAuthPassword()),
                    objSNMPTarget.getPrivDESID(), new OctetString(
                            objSNMPTarget.getPrivPassword()));
        }

        return user;

    }

    public void disconnect()
    {
        // This does nothing before the first send. A failure while closing is logged with a table
        // message and is not rethrown to the caller.
        try
        {
            if (null == snmp)
                return;

            snmp.close();
        }
        catch (IOException ioe)
        {
            Trace.logError(strings[8], ioe.getMessage());
        }
    }

    /**
     * 
     * @param targetAddress
     * @return String
     */
    private String buildAddressKey(SNMPv3TargetAddress targetAddress)
    {
        // A null or empty protocol or port falls back to a table default, and the IP is used as
        // given without any check. The parts are joined in protocol, IP, port order, and the
        // result must be a form that GenericAddress.parse accepts.
        String address = null;
        String port = null;
        String protocol = null;

        if (null == targetAddress.getProtocol() || "".equals(targetAddress.getProtocol()))
        {
            protocol = strings[1];
        }
        else
        {
            protocol = targetAddress.getProtocol();
        }

        if (null == targetAddress.getPort() || "".equals(targetAddress.getPort()))
        {
            port = strings[0];
        }
        else
        {
            port = targetAddress.getPort();
        }

        address = protocol + "" + targetAddress.getIp() + "" + port;

        return address;
    }

    /**
     * 
     * @param oid
     * @param target
     * @param pduType
     * @param data
     * @return ResponseEvent
     * @throws IOException
     */
    private ResponseEvent sendPdu(ArrayList<String> oid, Target target, int pduType,
            final List<VariableBinding> data) throws IOException
    {
        // Returns null without sending anything when no target was built.
        if (null == target)
            return null;

        PDU pdu = null;
        // Version 3 targets need a ScopedPDU, which carries the context fields. Version 1 and v2c
        // use a plain PDU.
        if (SnmpConstants.version3 == target.getVersion())
        {
            pdu = new ScopedPDU();
        }
        else
        {
            pdu = new PDU();
        }

        pdu.setType(pduType);
        // A SET sends the caller's bindings with their values. Any other type sends one binding
        // with no value for each OID string; for example, two OIDs in a GET give two empty
        // bindings. data is ignored unless the type is SET, and oid is ignored for a SET.
        if (pduType == PDU.SET)
        {

            pdu.addAll(data);
        }
        else
        {
            for (String oidAddress : oid)
            {
                pdu.add(new VariableBinding(new OID(oidAddress)));
            }
        }

        ResponseEvent event = null;

        // Uses the session created by createTarget for this call. The send is synchronous and
        // waits for the reply or for the target's retries and timeout to run out.
        event = snmp.send(pdu, target);

        return event;
    }

    /**
     * 
     * @param address
     * @param version
     * @param community
     * @return CommunityTarget
     */
    private CommunityTarget createCommunityTarget(Address address, String version,
            String community)
    {
        // Community targets always get 2 retries and a 2000 ms timeout. They ignore the retries
        // and timeout set on SNMPv3TargetAddress, which only createUserTarget reads.
        CommunityTarget target = new CommunityTarget();
        int versionNumber = 0;
        target.setCommunity(new OctetString(community));

        target.setAddress(address);
        target.setRetries(2);
        target.setTimeout(2000);

        // One table entry maps to version 1 and three others map to v2c, each compared without
        // case. Any other text throws UnsupportedOperationException, with the version appended to
        // a message prefix.
        if (version.equalsIgnoreCase(strings[4]))
        {
            versionNumber = SnmpConstants.version1;
        }
        else if (version.equalsIgnoreCase(strings[5]))
        {
            versionNumber = SnmpConstants.version2c;
        }
        else if (version.equalsIgnoreCase(strings[6]))
        {
            versionNumber = SnmpConstants.version2c;
        }
        else if (version.equalsIgnoreCase(strings[7]))
        {
            versionNumber = SnmpConstants.version2c;
        }
        else
        {
            throw new UnsupportedOperationException(strings[3] + version); //$NON-NLS-1$
        }

        target.setVersion(versionNumber);

        return target;
    }

  /**
   * 
   * @param address
   * @param objSecureTarget
   * @return UserTarget
   */
    private Target createUserTarget(Address address,
            SNMPv3SecureTargetAddress objSecureTarget)
    {
        // Every setting except the version comes from the secure target object: security level,
        // security name, retries, timeout in milliseconds, and address.
        Target userTarget = null;
        userTarget = new UserTarget();
        userTarget.setVersion(SnmpConstants.version3);
        ((UserTarget) userTarget).setSecurityLevel(objSecureTarget.getSecureLevel());
        ((UserTarget) userTarget).setSecurityName(new OctetString(objSecureTarget
                .getSecurityName()));
        userTarget.setRetries(objSecureTarget.getRetries());
        userTarget.setTimeout(objSecureTarget.getTimeoutMs());
        userTarget.setAddress(address);

        return userTarget;
    }

    /**
     * Public constant, built when the class loads by the same two-step routine as the table below.
     */
    public final static String SNMP_VERSION3 = decodeString(toXorChars(""));

    /**
     * Holds the default port and protocol, the version names matched above, the error prefix and
     * the log message. Entries are built once, in index order, when the class loads.
     */
    private final static String[] strings = {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

    /**
     * Only a one-character input is changed, by XOR with '9'; longer inputs pass through
     * untouched. The array comes fresh from toCharArray, so decodeString may change it in place.
     */
    private static char[] toXorChars(final String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= '9';
        }
        return chars;
    }

    /**
     * XORs each character with a key picked by its index modulo 5, cycling through '!', '0', 'T',
     * '%', '9'. For example, index 7 gives 7 % 5 = 2 and is XORed with 'T'. The array is changed
     * in place, and the result is interned so equal results share one String instance.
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
                    c = '0';
                    break;
                case 2:
                    c = 'T';
                    break;
                case 3:
                    c = '%';
                    break;
                case 4:
                    c = '9';
                    break;
                default: // 0
                    c = '!';
                    break;
            }
            chars[i] ^= c;
        }

        return new String(chars).intern();
    }
}

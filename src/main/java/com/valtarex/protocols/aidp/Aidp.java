package com.valtarex.protocols.aidp;

/**
 * Constants used in the Inband Discovery protocol (AIDP).
 */
public class Aidp
{
    /* Port on which AIDP operates */
    public static final int AIDP_PORT = 3211;

    /**
     * This is the address an application uses to send AIDP discover requests using IPv6.
     */
    public static final String AIDP_MULTICAST_GROUP_LL = xorString(xorChars(""));

    /**
     * This is the address an application uses to send AIDP discover requests using IPv6.
     */
    public static final String AIDP_MULTICAST_GROUP_OL = xorString(xorChars(""));
    
    /**
     * This is the address an application uses to send AIDP discover requests using IPv6.
     */
    public static final String AIDP_MULTICAST_GROUP_GL = xorString(xorChars(""));

    /* How long to wait on socket reads (in milliseconds) */
    public static final int READ_TIMEOUT = 10000;

    /* AIDP protocol constants */
    public static final int SOH = 0x01;
    public static final int TERMINATOR = 0x0d;
    public static final int FIELD_TERM = 0xff;
    public static final int MAX_SIZE = 8 * 1024;
    public static final int MAX_SEQUENCE = 0xffff;

    /* Record Field lengths */
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /* Discover Record constants */
    public static final int DISCOVER_REQUEST = 1;
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 1;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 2;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 3;
    public static final int DISCOVER_REPLY = 1 | 0x80;
    public static final int DISCOVER_REPLY_FIELD_MODEL = 1;
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 2;
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 3;
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 4;
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 5;
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 6;
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 7;

    /* Test IP Settings Record constants */
    public static final int TEST_IP_REQUEST = 2;
    public static final int TEST_IP_REPLY = 2 | 0x80;
    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 2;
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 5;
    public static final int TEST_IP_REPLY_FIELD_STATUS = 1;

    /* Set IP Settings Record constants */
    public static final int SET_IP_REQUEST = 3;
    public static final int SET_IP_REPLY = 3 | 0x80;
    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 2;
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 5;
    public static final int SET_IP_REPLY_FIELD_STATUS = 1;
    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 2;
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 3;

    /* SNMP Record constants */
    public static final int SNMP_GET_REQUEST = 16;
    public static final int SNMP_GET_REPLY = 16 | 0x80;
    public static final int SNMP_GETNEXT_REQUEST = 17;
    public static final int SNMP_GETNEXT_REPLY = 17 | 0x80;
    public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;

    private static char[] xorChars(String origString) {
        char[] a = origString.toCharArray();
        if (a.length == 1) {
        	a[0] = (char)(a[0] ^ 0x26);
        }
        return a;
    }

    private static String xorString(char[] a) {
        int[] bs = new int[] {
            0x6e, 0x1b, 0x46, 0x62, 0x26
        };

        int i = 0;
        for(int length = a.length; length > i; ++i) {
            a[i] = (char)(a[i] ^ bs[i % 5]);
        }

        String retval = new String(a);
        retval = retval.intern();
        return retval;
    }
    
}

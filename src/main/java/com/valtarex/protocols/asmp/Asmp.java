package com.valtarex.protocols.asmp;

public class Asmp
{
    /**
     * port number ASMP server listens to
     */
    public static final int ASMP_PORT = 3211;

    /**
     * protocol version
     */
    public static final String ASMP_VERSION = xorDecode(toXorChars(""));

    /**
     * start of packet field
     */
    public static final int SOH = 0x01;

    /**
     * termination marker for a message
     */
    public static final int TERMINATOR = 0x0d;

    /**
     * field terminator for fields with variable data
     */
    public static final int FIELD_TERM = 0xff;

    /**
     * maximum size of a message in bytes
     */
    public static final int MAX_SIZE = 256 * 1024;

    /**
     * maximum sequence number before wrapping around to zero
     */
    public static final int MAX_SEQUENCE = 65535;

    /**
     * length of the SOH field <br>
     * Field type: unsigned byte
     */
    public static final int SOH_FIELD_LENGTH = 1;

    /**
     * length of the signature field <br>
     * Field type: unsigned int
     */
    public static final int SIGNATURE_FIELD_LENGTH = 4;

    /**
     * length of the sequence number field <br>
     * Field type: unsigned short
     */
    public static final int SEQUENCE_FIELD_LENGTH = 2;

    /**
     * length of the command ID field <br>
     * Field type: unsigned byte
     */
    public static final int COMMAND_ID_FIELD_LENGTH = 1;

    /**
     * length of the data length field <br>
     * Field type: unsigned int
     */
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;

    /**
     * length of the terminator field <br>
     * Field type: unsigned byte
     */
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /**
     * Login request Command Message ID <br>
     * Sent by client<br>
     * Expects LOGIN_REPLY in response
     */
    public static final int LOGIN_REQUEST = 0x01;

    /**
     * Login reply Command Message ID
     */
    public static final int LOGIN_REPLY = 0x81;

    /**
     * Username field in LOGIN_REQUEST <br>
     * Field type: null-terminated string
     */
    public static final int LOGIN_REQUEST_FIELD_USERNAME = 0x01;

    /**
     * Password field in LOGIN_REQUEST <br>
     * Field type: null-terminated string
     */
    public static final int LOGIN_REQUEST_FIELD_PASSWORD = 0x02;

    /**
     * Status field in LOGIN_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int LOGIN_REPLY_FIELD_STATUS = 0x01;

    /**
     * Logout request Command Message ID <br>
     * Sent by client before closing socket connection to ASMP server<br>
     * Expects LOGOUT_REPLY in response
     */
    public static final int LOGOUT_REQUEST = 0x02;

    /**
     * Logout reply Command Message ID
     */
    public static final int LOGOUT_REPLY = 0x82;

    /**
     * Error Status field in LOGOUT_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int LOGOUT_REPLY_FIELD_STATUS = 0x01;

    /**
     * SNMP Get Request Command Message ID <br>
     * Sent by client<br>
     * Expects SNMP_GET_REPLY in response
     */
    public static final int SNMP_GET_REQUEST = 0x10;

    /**
     * SNMP Get Reply Command Message ID
     */
    public static final int SNMP_GET_REPLY = 0x90;

    /**
     * SNMP Get-Next Request Command Message ID <br>
     * Sent by client<br>
     * Expects SNMP_GETNEXT_REPLY in response
     */
    public static final int SNMP_GETNEXT_REQUEST = 0x11;

    /**
     * SNMP Get-Next Reply Command Message ID
     */
    public static final int SNMP_GETNEXT_REPLY = 0x91;

    /**
     * SNMP Set Request Command Message ID <br>
     * Sent by client<br>
     * Expects SNMP_SET_REPLY in response
     */
    public static final int SNMP_SET_REQUEST = 0x12;

    /**
     * SNMP Set Reply Command Message ID
     */
    public static final int SNMP_SET_REPLY = 0x92;

    /**
     * varbind field in SNMP Get/Get-Next/Set Requests <br>
     * Field type: variable-length field (contents defined in VarBindList class)
     */
    public static final int SNMP_REQUEST_FIELD_VARBIND = 0x01;

    /**
     * username field in SNMP Get/Get-Next/Set Requests <br>
     * Field type: null-terminated string
     */
    public static final int SNMP_REQUEST_FIELD_USERNAME = 0x02;

    /**
     * error status field in SNMP Get/Get-Next/Set Replys <br>
     * Field type: unsigned byte
     */
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 0x01;

    /**
     * error index field in SNMP Get/Get-Next/Set Replys <br>
     * Field type: unsigned byte
     */
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 0x02;

    /**
     * varbind field in SNMP Get/Get-Next/Set Replys <br>
     * Field type: variable-length field (contents defined in VarBindList class)
     */
    public static final int SNMP_REPLY_FIELD_VARBIND = 0x03;

    /**
     * Open a file for writing <br>
     * Sent by client<br>
     * Expects OPEN_WRITE_REPLY in response
     */
    public static final int OPEN_WRITE_REQUEST = 0x20;

    /**
     * Reply to the OPEN_WRITE_REQUEST <br>
     *
     */
    public static final int OPEN_WRITE_REPLY = 0xa0;

    /**
     * Filename field in OPEN_WRITE_REQUEST <br>
     * Field type: null-terminated string
     */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME = 0x01;

    /**
     * Filesize field in OPEN_WRITE_REQUEST <br>
     * Field type: unsigned int
     */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 0x02;

    /**
     * Filetype field in OPEN_WRITE_REQUEST <br>
     * Field type: null-terminated string
     */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 0x03;

    /**
     * Status field in OPEN_WRITE_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 0x01;

    /**
     * Write data to a file <br>
     * Sent by client<br>
     * Expects WRITE_REPLY in response
     */
    public static final int WRITE_REQUEST = 0x21;

    /**
     * Reply to the WRITE_REQUEST <br>
     *
     */
    public static final int WRITE_REPLY = 0xa1;

    /**
     * Block number field in WRITE_REQUEST <br>
     * Field type: unsigned int
     */
    public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 0x01;

    /**
     * Block data field in WRITE_REQUEST <br>
     * Field type: variable-length field
     */
    public static final int WRITE_REQUEST_FIELD_BLOCK_DATA = 0x02;

    /**
     * Status field in WRITE_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int WRITE_REPLY_FIELD_STATUS = 0x01;

    /**
     * Block number field in WRITE_REPLY <br>
     * Field type: unsigned int
     */
    public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 0x02;

    /**
     * Close a file for writing <br>
     * Sent by client<br>
     * Expects CLOSE_WRITE_REPLY in response
     */
    public static final int CLOSE_WRITE_REQUEST = 0x22;

    /**
     * Reply to the CLOSE_WRITE_REQUEST <br>
     */
    public static final int CLOSE_WRITE_REPLY = 0xa2;

    /**
     * Status field in CLOSE_WRITE_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 0x01;

    /**
     * Open a file for reading <br>
     * Sent by client<br>
     * Expects OPEN_READ_REPLY in response
     */
    public static final int OPEN_READ_REQUEST = 0x23;

    /**
     * Reply to the OPEN_READ_REQUEST <br>
     */
    public static final int OPEN_READ_REPLY = 0xa3;

    /**
     * Filename field in OPEN_READ_REQUEST <br>
     * Field type: null-terminated string
     */
    public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 0x01;

    /**
     * Status field in OPEN_READ_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int OPEN_READ_REPLY_FIELD_STATUS = 0x01;

    /**
     * File size field in OPEN_READ_REPLY <br>
     * Field type: unsigned int
     */
    public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 0x02;

    /**
     * Read data from a file <br>
     * Sent by client<br>
     * Expects READ_REPLY in response
     */
    public static final int READ_REQUEST = 0x24;

    /**
     * Reply to the READ_REQUEST <br>
     */
    public static final int READ_REPLY = 0xa4;

    /**
     * Block number field in READ_REQUEST <br>
     * Field type: unsigned int
     */
    public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 0x01;

    /**
     * Status field in READ_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int READ_REPLY_FIELD_STATUS = 0x01;

    /**
     * Block number field in READ_REPLY <br>
     * Field type: unsigned int
     */
    public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 0x02;

    /**
     * Block data field in READ_REPLY <br>
     * Field type: variable-length field
     */
    public static final int READ_REPLY_FIELD_BLOCK_DATA = 0x03;

    /**
     * Close a file for reading <br>
     * Sent by client<br>
     * Expects CLOSE_READ_REPLY in response
     */
    public static final int CLOSE_READ_REQUEST = 0x25;

    /**
     * Reply to the CLOSE_READ_REQUEST <br>
     */
    public static final int CLOSE_READ_REPLY = 0xa5;

    /**
     * Status field in CLOSE_READ_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int CLOSE_READ_REPLY_FIELD_STATUS = 0x01;

    /**
     * Communication keep-alive mechanism<br>
     * sent by client<br>
     * Expects KEEP_ALIVE_REPLY in response
     */
    public static final int KEEP_ALIVE_REQUEST = 0x26;

    /**
     * Communication keep-alive mechanism<br>
     * Sent by Asmp Server
     */
    public static final int KEEP_ALIVE_REPLY = 0xa6;

    /**
     * Keep Alive message interval <br>
     * Field type: unsigned int
     */
    public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 0x01;

    /**
     * Keep Alive timeout interval <br>
     * Field type: unsigned int
     */
    public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT = 0x02;

    /**
     * Status field in KEEP_ALIVE_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 0x01;

    /**
     * Open a session based on passed in key <br>
     * Sent by client<br>
     * Expects SESSION_SETUP_REPLY in response
     */
    public static final int SESSION_SETUP_REQUEST = 0x30;

    /**
     * Reply to the SESSION_SETUP_REQUEST <br>
     */
    public static final int SESSION_SETUP_REPLY = 0xb0;

    /**
     * connection type field in SESSION_SETUP_REQUEST <br>
     * Field type: unsigned byte <br>
     * Possible values:
     * <ul>
     * <li>SESSION_SETUP_SSL_CONNECTION
     * <li>SESSION_SETUP_TCP_CONNECTION
     * </ul>
     */
    public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 0x01;

    /**
     * Status field in SESSION_SETUP_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 0x01;

    /**
     * SSL connection type for SESSION_SETUP_REQUEST connection type field.
     */
    public static final int SESSION_SETUP_SSL_CONNECTION = 1;

    /**
     * TCP connection type for SESSION_SETUP_REQUEST connection type field.
     */
    public static final int SESSION_SETUP_TCP_CONNECTION = 2;

    /**
     * Retrieve server version string. <br>
     * Sent by client<br>
     * Expects VERSION_REPLY in response
     */
    public static final int VERSION_REQUEST = 0x31;

    /**
     * Reply to the VERSION_REQUEST <br>
     */
    public static final int VERSION_REPLY = 0xb1;

    /**
     * Client version field in VERSION_REQUEST <br>
     * Field type: null-terminated string
     */
    public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 0x01;

    /**
     * Status field in VERSION_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int VERSION_REPLY_FIELD_STATUS = 0x01;

    /**
     * Manager agent version field in VERSION_REPLY <br>
     * Field type: unsigned byte
     */
    public static final int VERSION_REPLY_FIELD_MA_VERSION = 0x02;

    /**
     * A broadcast message the ASMP sends to all clients.
     */
    public static final int BROADCAST = 0xff;

    /**
     * The broadcast type field <br>
     * Field type: unsigned byte
     */
    public static final int BROADCAST_FIELD_TYPE = 0x01;

    /**
     * The broadcast message field <br>
     * Field type: unsigned byte
     */
    public static final int BROADCAST_FIELD_MESSAGE = 0x02;

    /**
     * The broadcast message code field <br>
     * Field type: unsigned byte
     */
    public static final int BROADCAST_FIELD_MESSAGE_CODE = 0x03;

    /** Connection terminated broadcast type for BROADCAST type field */
    public static final int BROADCAST_TYPE_CONN_TERMINATED = 1;

    private static char[] toXorChars(String xorEncodedString)
    {
        char[] chars = xorEncodedString.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 4);
        return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
            switch (i % 5)
            {
            case 0:
                chars[i] = (char) (chars[i] ^ 10);
                break;
            case 1:
                chars[i] = (char) (chars[i] ^ 93);
                break;
            case 2:
                chars[i] = (char) (chars[i] ^ 10);
                break;
            case 3:
                chars[i] = (char) (chars[i] ^ 10);
                break;
            default:
                chars[i] = (char) (chars[i] ^ 4);
                break;
            }
        return new String(chars).intern();
    }
}

package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper {

    private static final String[] logStrings = { decodeString(xorChars("")),
                                                 decodeString(xorChars(""))
                                               };

    /**
     * Do an ASMP GET request
     * @param varBinds
     * @param token session to use for getting the data.
     * @return SnmpResponse.
     */
    public static AsmpSnmpResponse get(VarBindList varBinds, ThreadAsmpSession token) {
        // 160: SNMP GET PDU type
        return AsmpSnmpHelper.sendRequest(varBinds, token, 160);
    }

     /**
      * Do an ASMP GET request. Note that this is for only one variable. If you need to get several variables, it is
      * much more efficient to get them in a single get request, so use the method that takes a VarBindList.
      *
      * @param varBind
      * @return SnmpResponse.
      */
    public static AsmpSnmpResponse get(VarBind varBind, ThreadAsmpSession token) {
        VarBindList varBindList = new VarBindList();
        varBindList.addVarBind(varBind);
        return AsmpSnmpHelper.get(varBindList, token);
    }

    /**
     * Do an ASMP GET-NEXT request
     *
     * @param varBinds
     * @param token session to use for getting the data.
     * @return SnmpResponse.
     */
    public static AsmpSnmpResponse getNext(VarBindList varBinds, ThreadAsmpSession token) {
        // 161: SNMP GET-NEXT PDU type
        return AsmpSnmpHelper.sendRequest(varBinds, token, 161);
    }

    /**
     * Do an ASMP GET-NEXT request. Note that this is for only one variable. If you need to get several variables, it is
     * much more efficient to get them in a single get request, so use the method that takes a VarBindList.
     *
     * @param varBind
     * @return SnmpResponse.
     */
    public static AsmpSnmpResponse getNext(VarBind varBind, ThreadAsmpSession token) {
        VarBindList varBindList = new VarBindList();
        varBindList.addVarBind(varBind);
        return AsmpSnmpHelper.getNext(varBindList, token);
    }

    /**
     * Do an ASMP SET request
     *
     * @param varBinds
     * @param token session to use for setting the data.
     * @return SnmpResponse.
     */
    public static AsmpSnmpResponse set(VarBindList varBinds, ThreadAsmpSession token) {
        // 163: SNMP SET PDU type
        return AsmpSnmpHelper.sendRequest(varBinds, token, 163);
    }

    /**
     * Do an ASMP SET request. Note that this is for only one variable. If you need to set several variables, it is
     * much more efficient to set them in a single set request, so use the method that takes a VarBindList.
     *
     * @param varBind
     * @return SnmpResponse.
     */
    public static AsmpSnmpResponse set(VarBind varBind, ThreadAsmpSession token) {
        VarBindList varBindList = new VarBindList();
        varBindList.addVarBind(varBind);
        return AsmpSnmpHelper.sendRequest(varBindList, token, 163);
    }

    /**
     * Send a request to the appliance (will be either a SNMP GET, GET_NEXT or SET request)
     *
     * @param varBinds
     * @param token session to use for the request.
     * @return SnmpResponse.
     */
    private static AsmpSnmpResponse sendRequest(VarBindList varBinds, ThreadAsmpSession token, int type) {

        AsmpSnmpResponse response = null;
        SnmpRequest request = null;

        try {
            // Build the snmp request.
            request = new SnmpRequest(varBinds, null, null, type, 0, 0);

            int errorStatus = token.snmpRequest(request);

            // create response
            VarBindList list = null;
            if (request.isResponseAvailable()) {
                list = request.getVarBindList();
            }
            response = new AsmpSnmpResponse(list, errorStatus, request.getErrorIndex());
        } catch (ExceptionRequestFailed exp) {
            Trace.logError(logStrings[0], logStrings[1], exp);
            response = new AsmpSnmpResponse(null, AsmpErrorStatus.REQUEST_TIMEOUT, request.getErrorIndex());
        }
        return response;
    }

    private AsmpSnmpHelper() {}



    static private char[] xorChars(String s1) {
       char[] chars = s1.toCharArray();
       if (chars.length == 1) {
           chars[0] ^= 0x63;
       }
       return chars;
    }


    static private String decodeString(char[] chars) {
       for (int i = 0, j = chars.length; i < j; i++) {
          int k;
          switch (i % 5) {
            case 0:
              k = 0x7b;
              break;
            case 1:
              k = 0x7c;
              break;
            case 2:
              k = 0x5c;
              break;
            case 3:
              k = 0x75;
              break;
            default:
              k = 0x63;
              break;
            }
		    chars[i] ^= k;
      }
      return new String( chars ).intern();
    }
}

package com.valtarex.protocols.snmp;

/**
 * Constants used to report errors during SNMP operations.
 */
public class SnmpErrorStatus {

	/**
	 * No error occurred
	 */	
	public static final int NOERROR = 0;
	
	/**
	 * The response message generated exceeded a local limitation
	 */	
	public static final int TOOBIG = 1;
	
	/**
	 * A specified variable name did not match any of those available in the relevant MIB view
	 */	
	public static final int NOSUCHNAME = 2;
	
	/**
	 * The syntax of a given variable value, or its length, 
	 * did not match that of the corresponding variable
	 */	
	public static final int BADVALUE = 3;
	
	/**
	 * An attempt to set the value of a variable in the management data model 
	 * was unsuccessful because an attempt would have been made to modify a variable 
	 * that the model identified as requiring state information resident in the implementation
     * but whose value was defined to be read-only
	 */	
	public static final int READONLY = 4;
	
	/**
	 * An error occurred of a type not covered by any other error code 
	 */	
	public static final int GENERR = 5;
	
	/**
	 * The variable exists but is not available through the specified MIB view
	 */	
	public static final int NOACCESS = 6;
	
	/**
	 * Request timed out (No SNMP response)
	 */	
	public static final int TIMEOUT = 100;
	
	/**
	 * No internal resource available
	 */	
	public static final int NORESOURCE = 101;
	
	private static final String messages[] = { 
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
	
	/**
	 * Returns the description of an error status.
	 * 
	 * @param nErrorStatus the error status of a SNMP operation
	 * @return String the description of an error status
	 */
	public static String getErrorStatusMessage(int nErrorStatus) {
		String message;
		switch (nErrorStatus) {
	   	  case NOERROR:
              message = messages[6];
              break;
	   	  case TOOBIG:    
			  message = messages[1];
	   	      break;
	   	  case NOSUCHNAME:
			  message = messages[7];
	   	      break;
	   	  case BADVALUE:
           	  message = messages[2];
	   	      break;
	   	  case READONLY:
	   	       message = messages[3];
	   	       break;
	   	  case GENERR:
               message = messages[5];
               break;
          case NOACCESS:
               message = messages[4];
               break;
		  case NORESOURCE:
			   message = messages[0];
			   break;
		  case TIMEOUT:
			   message = messages[9];
			   break;
 		  default:
               message = messages[8];
		}
		return message;
	}

	// Decodes the obfuscated string constants.
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x59;
		}
		return chars;
	}

	private static String decodeString(char chars[]) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

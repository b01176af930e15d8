/*
 * Decides during SSH2 key exchange whether to accept the server host. kexAuthenticateHost takes
 * the public key from the host signature, keeps it in hostPublicKey, and approves only RSA keys.
 * getPublicKey hands that stored key to callers, so it holds a value only after the transport has
 * called kexAuthenticateHost and returns null before then.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter
{
  PublicKey hostPublicKey;

  @Override
@SuppressWarnings(value = {"EI_EXPOSE_REP2"})
  public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature sign)
  {
    Trace.logFine(encodedStrings[4], encodedStrings[5]);
    try {
      // The key is stored before its type is checked, so a rejected non-RSA key is still returned
      // by getPublicKey.
      hostPublicKey = sign.getPublicKey();
    } 
    catch (Exception e) {
      Trace.logError(encodedStrings[2], encodedStrings[0], e);
      // A failure while reading the key rejects the host instead of propagating.
      return false;
    }
    try {
      if(hostPublicKey instanceof RSAPublicKey) {
        Trace.logFine(encodedStrings[6], encodedStrings[7]);    
        return true;
      }
    } 
    catch (Exception e) {
      throw e;
    }
    // Reached for every non-RSA key, and for a null key, since instanceof is false for null.
    Trace.logFine(encodedStrings[1], encodedStrings[3]);
    return false;
  }
  
  public PublicKey getPublicKey()
  {
    return hostPublicKey;
  }

  private static final String[] encodedStrings = {
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  };

    private static char[] toXorChars(String s) {
    	char chars[] = s.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x4a;
    	}
    	return chars;
    }

    private static String decodeString(char encodedChars[]) {
        for (int i = 0, len = encodedChars.length; i < len ; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 89; break;
                case 1: key = 19; break;
                case 2: key = 28; break;
                case 3: key = 77; break;
                default: key = 74; break;
            }
            // Each character is XORed with a key picked by its position modulo 5, so the key
            // sequence repeats every five characters.
            encodedChars[i] = (char)(encodedChars[i] ^ key);
        }
        return new String(encodedChars).intern();
    }
  
}

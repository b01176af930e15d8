/*
 * Checks whether a device answers HTTP by building a URL from a fixed prefix plus the address,
 * connecting, and disconnecting at once. The result is true only when the connection is an
 * HttpURLConnection, connect succeeds, and the public pingFlag is zero. Any IOException, including
 * a malformed URL, is caught and logged while tracing is enabled. The method never throws it to
 * the caller and returns false instead.
 */
package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helper functions for HTTP-related functionality.
 */
public class HttpHelper
{

    /**
     * When zero, a successful HTTP connection counts as a successful ping;
     * any other value makes the ping report failure.
     */
    public static int pingFlag = 0;

    private HttpHelper()
    {
    }
	
    /**
     * Pings a network device via HTTP at the specified address.
     * 
     * @param address the address to ping via HTTP
     * @return true if the ping succeeded
     */
	public static boolean httpPing(String address)
	{
		boolean pingSuccessful = false;
        String url = strings[4] + address;

		try
		{
			URL pingURL = new URL(url);
			URLConnection urlConnection = pingURL.openConnection();

			if(urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection connection = (HttpURLConnection)urlConnection;
				
				try
				{
					connection.connect();

					connection.disconnect();

					// pingFlag is checked only after a successful connect, so a nonzero flag still
					// makes the network call but reports failure.
					if(pingFlag == 0)
					{
						pingSuccessful = true;
					}
				}
				catch(IOException ioe)
				{
						// The rethrow leaves pingSuccessful false and passes control to the outer
						// catch, which logs it at info level instead of error level.
						throw ioe;
				}
			}

			// This point is reached with false when the connection was not HTTP or pingFlag was
			// nonzero.
			if(!pingSuccessful)
			{
                if (Trace.isTraceEnabled()) {
                    Trace.logError(
                        strings[5],
                        strings[3] + url);
                }
			}
		}
		catch(IOException ioe)
		{
				if (Trace.isTraceEnabled()) {
                    Trace.logInfo(
                        strings[2],
                        strings[0] + url + strings[1] + ioe.toString());
                }
		}
		return pingSuccessful;
	}
	/**
	 * Although it is declared after httpPing, this static field is set up during class
	 * initialization, which finishes before any call to httpPing can run.
	 */
	private static final String strings[] = { xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) }; 

	/**
	 * A one-character input is XORed with 0x5A; any other length is returned as is.
	 */
	private static char[] xorToChars(String input) {
	    char[] characters = input.toCharArray();
	    if (characters.length == 1)
	        characters[0] ^= 0x5A;
	    return characters;
	}

	/**
	 * Each character is XORed in place with one of five keys chosen by index modulo 5; for example
	 * index 5 wraps to 0 and uses 0x6F. The result is interned.
	 */
	private static String xorToString(char[] characters) {
	    int size = characters.length;
	    for (int i = 0; i < size; i++) {
		int decryptionLetter = 0;
		switch (i % 5) {
		case 0:
		    decryptionLetter = 0x6F;
		    break;
		case 1:
		    decryptionLetter = 0x50;
		    break;
		case 2:
		    decryptionLetter = 0x5C;
		    break;
		case 3:
		    decryptionLetter = 0x30;
		    break;
		default:
		    decryptionLetter = 0x5A;
		    break;
		}
		characters[i] ^= decryptionLetter;
	    }
	    return new String(characters).intern();
	}

}

package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class IPv6Socket extends Socket{

	public boolean m_bExit = false;
	IPv6Socket delegateSocket = null;
	
	InetAddress localAddress = null;
	InetAddress remoteAddress = null;
	InetAddress boundAddress = null;
	int port = 22;
	boolean bindMode = false;
	int timeout = 0;

	private static final String[] encodedStrings = {
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	};

	@SuppressWarnings(value = {"EI_EXPOSE_REP2"})
	public IPv6Socket() throws IOException {
		super();
	}
	
	@SuppressWarnings(value = {"EI_EXPOSE_REP2"})
	public IPv6Socket(InetAddress remote, int remotePort, int connectTimeout) throws IOException
	{		
		Trace.logInfo(encodedStrings[31], encodedStrings[28] +
				remote.getHostAddress() + encodedStrings[27] + remotePort);
		
		remoteAddress = remote;
		port = remotePort;
		timeout = connectTimeout;
		
		InetSocketAddress remoteSocketAddress = new InetSocketAddress(remote, remotePort);
		if(remote.getHostAddress().indexOf("") == -1) {
			Trace.logInfo(encodedStrings[29], encodedStrings[32]);

			try {
				super.connect(remoteSocketAddress, timeout);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}			
		}
		else {
			Trace.logInfo(encodedStrings[30], encodedStrings[33]);
			bindMode = true;
			connectViaInterfaces(remoteSocketAddress);
		}
	}

	private void connectViaInterfaces(SocketAddress remoteSocketAddress) throws IOException
	{
		Trace.logInfo(encodedStrings[26], encodedStrings[25]);
		try 
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			Iterator<NetworkInterface> iter = Collections.list(interfaces).iterator();
			while(iter.hasNext()) {
				NetworkInterface iface = iter.next();
				try {
					collectCandidateAddresses(iface);
					if(m_bExit) {
						break;
					}
				}
				catch(IOException ioEx) {
					throw ioEx;
				}
			}
			if(boundAddress != null) {
				try 
				{
					int nMin = 49152;
					int nMax = 51152;
					int nLocalPort = randomPort(nMin, nMax);
					
					Trace.logInfo(encodedStrings[14], encodedStrings[23] +
							boundAddress.getHostAddress() + encodedStrings[18] + nLocalPort);

					super.bind(new InetSocketAddress(boundAddress, nLocalPort));

					Trace.logInfo(encodedStrings[22], encodedStrings[16] +
							boundAddress.getHostAddress() );

					try {
						super.connect(remoteSocketAddress, timeout);
						
						Trace.logInfo(encodedStrings[21], encodedStrings[20] +
								remoteAddress.getHostAddress() );

						if(isConnected()) {
							Trace.logInfo(encodedStrings[17], encodedStrings[24]);
							
							m_bExit = true;
							localAddress = boundAddress;
						}
					} catch(IOException ioEx) {
						throw ioEx;
					}
				}
				catch(IOException ioEx) {
					Trace.logError(encodedStrings[13], encodedStrings[15] +
							ioEx);
					throw ioEx;
				}					
			}
			else {
				throw new NoRouteToHostException();
			}
		} catch(IOException ioEx) {
			Trace.logError(encodedStrings[19], encodedStrings[12] +
					ioEx);
			throw ioEx;
		}
	}
	
	public IPv6Socket getIPv6Socket()
	{
		return this;
	}
	
	/**
	 * Returns the local address used to connect to the remote host.
	 * When connected via an IPv6 interface this is the address the
	 * socket was bound to.
	 */
	@Override
	@SuppressWarnings(value = {"EI_EXPOSE_REP"})
	public InetAddress getLocalAddress(){
		
		InetAddress ret = null;
		
		if(!bindMode) {
			Trace.logInfo(encodedStrings[8], encodedStrings[6]);
			ret = super.getLocalAddress();
		}
		else {
			if(localAddress == null) {
				InetSocketAddress localhost = new InetSocketAddress(encodedStrings[5], 0);
				localAddress = localhost.getAddress();
				Trace.logInfo(encodedStrings[3], encodedStrings[7]);
			}
			Trace.logInfo(encodedStrings[9], encodedStrings[4] +
					localAddress.getHostAddress());
			ret = localAddress;
		}
		return ret;
	}
		
	private void collectCandidateAddresses(NetworkInterface iface) throws SocketException {
		
		Trace.logInfo(encodedStrings[11], encodedStrings[10]);

	  Vector<InetAddress> acceptableAddrs = new Vector<InetAddress>();

	  Iterator<InetAddress> iterIFaceAddr = Collections.list(iface.getInetAddresses()).iterator();
      while(iterIFaceAddr.hasNext()) {
      	InetAddress ifaceAddr = iterIFaceAddr.next();
      	
  	    // don't bind to loopback, anylocal, or linklocal addrs:
  	    if (ifaceAddr.isLoopbackAddress() || ifaceAddr.isAnyLocalAddress() || ifaceAddr.isLinkLocalAddress()) {
  	        continue;
  	    }
      	
  	    byte[] ifbytes = ifaceAddr.getAddress();
  	    
  	    for (int i=0; i < 2; i++) {
	        // Keep IP addresses in range 2000:: to 40ff:: and fc00::/7
	        if (ifbytes.length == 16 && ((ifbytes[0] >= 0x20 && ifbytes[0] <= 0x40) || ifbytes[0] == (byte)0xfc || ifbytes[0] == (byte)0xfd)) {
	        	acceptableAddrs.add(ifaceAddr);
	        }
  	    }
      }

      if (acceptableAddrs.size() > 0) {
      	// keep the address of the interface whose address best matches the remote address
      	InetAddress best = selectBestAddress(acceptableAddrs, remoteAddress, iface);
      	String remoteIPStr = remoteAddress.getHostAddress();
      	if (boundAddress == null || commonPrefixLength(best.getHostAddress(), remoteIPStr)
      			> commonPrefixLength(boundAddress.getHostAddress(), remoteIPStr)) {
      		boundAddress = best;
      	}
      }
	}

	/*
	 * Of the set of inet interface addresses, choose the one that best matches
	 * the remote server address.  Algorithm is as follows:
	 * 
	 * 1. Consider only interface addresses that terminate with the same bytes as the
	 * hardware address of the interface.
	 * 
	 * 2. Of these, determine which address has the longest prefix common
	 * with the remote server address.
	 */
	private InetAddress selectBestAddress(Vector<InetAddress> candidates, InetAddress remoteAddress,
			NetworkInterface remoteIFace) {
		if (candidates == null || remoteAddress == null || remoteIFace == null) {
			Trace.logInfo(encodedStrings[1], encodedStrings[0]);
			return new InetSocketAddress(encodedStrings[2], 0).getAddress();
		}
		
		// Consider only addresses that end with the last two bytes
		// of the hardware address of the adapter for which this address is assigned:
		int bestIndex = 0;
		int maxLen = 0;

		String remoteIPStr = remoteAddress.getHostAddress();

		byte[] hwSuffix = getHardwareSuffix(remoteIFace);
		
		{
			for(int i=0; i < candidates.size(); i++) {
				int count = 0;
				InetAddress candAddr = candidates.elementAt(i);
				byte[] candBytes = candAddr.getAddress();
				int len = candBytes.length;
				
				// If candAddr contains hardware suffix then we include 
				//  it in this set.
				if(hwSuffix != null && candBytes[len-2] == hwSuffix[0] && 
				   candBytes[len-1] == hwSuffix[1] ) {
					
					String candidateIPStr = candAddr.getHostAddress();
					
					// Count length available to compare in case one is shorter
					//  than another, then break out of loop when reached
					count = commonPrefixLength(candidateIPStr, remoteIPStr);
					if(count > maxLen) {
						maxLen = count;
						bestIndex = i;
					}
				}
			}
		}
		return candidates.elementAt(bestIndex);
	}
	
	/*
	 * Number of leading characters that the two address texts share
	 */
	private int commonPrefixLength(String addrStr, String remoteIPStr) {
		int count = 0;
		while(count < addrStr.length() && count < remoteIPStr.length()
				&& addrStr.charAt(count) == remoteIPStr.charAt(count)) {
			count++;
		}
		return count;
	}

	private byte[] getHardwareSuffix(NetworkInterface remoteIFace) {
		
		byte[] hwAddr = null;
		byte[] hwSuffix = null;
		try {
			hwAddr = remoteIFace.getHardwareAddress();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		if(hwAddr == null) {
			return null;
		}

		// Next step is to generate list of bytes based on
		// hardware address for the interface on which the remote device
		// is associated.  We take only the last two bytes:
		int len = hwAddr.length;
		if(len > 1) {
			hwSuffix = new byte[] {hwAddr[len-2], hwAddr[len-1]};
		}
		else {
			hwSuffix = hwAddr;
		}

		return hwSuffix;
	}

	private int randomPort(int nMin, int nMax) {
		Random rand = new Random();

		// nextDouble is exclusive of 1.0,
		// so add 1 to make the top value inclusive
		int randomNum = (int)((rand.nextDouble() * (nMax - nMin + 1)) + nMin);
		return randomNum;
	}

    private static char[] toXorChars(String s) {
    	char chars[] = s.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x11;
    	}
    	return chars;
    }

    private static String decodeString(char encodedChars[]) {
        for (int i = 0, len = encodedChars.length; i < len ; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 37; break;
                case 1: key = 19; break;
                case 2: key = 3; break;
                case 3: key = 60; break;
                default: key = 17; break;
            }
            encodedChars[i] = (char)(encodedChars[i] ^ key);
        }
        return new String(encodedChars).intern();
    }
}

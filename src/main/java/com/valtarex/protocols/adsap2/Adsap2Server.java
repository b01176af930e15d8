/*
 * Runs a listener on one background thread that accepts sockets and hands each to a new
 * ClientConnection, keeping live connections in a Vector. startService spawns the thread and
 * blocks on m_AcceptMonitor until run has bound the ServerSocket; stopService clears
 * serviceThread, interrupts, closes the socket and joins. A ServerWatchdog is suspended while no
 * connections exist and resumed by addConnection, and checkInactivity stops connections idle past
 * inactivityTimeout. Port, ciphers, timeout and handler can be changed only while isServiceActive
 * is false; keys, chains and ciphers are exposed to the package through static accessors.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Server Implementation
 */
public class Adsap2Server implements InterfaceAdsap2, Runnable 
{
	/**
	 * run refuses to start while this is null, and calls serverStopped on it during shutdown.
	 */
	InterfaceAdsap2RequestHandler requestHandler = null;
	private ArrayList<PrivateKey>	privateKeys = null;
	private ArrayList<X509Certificate[]>	certificateChains = null;
	private int 		port = 3871;
	private String[]	ciphers = ADSAP2_CIPHERS;
	/**
	 * Milliseconds; set in each constructor from a system property and handed to the
	 * ServerWatchdog when run starts.
	 */
	private long		inactivityTimeout;
	private Thread 		serviceThread = null;
	protected final StartupMonitor	m_AcceptMonitor = new StartupMonitor(this);
	private ServerSocket serverSocket = null;
	private ServerWatchdog inactivityMonitor = null;
	/**
	 * Raw Vector shared by the accept thread, addConnection, removeConnection and checkInactivity;
	 * its own synchronized methods are the only locking applied to it.
	 */
	private Vector      connections = new Vector();
	/**
	 * Read once when the class loads; setSystemProperty replaces only this cached copy, not the
	 * JVM property.
	 */
	private static String systemProperty = System.getProperties().getProperty(decode(toChars("")), "").toString();
	private static final String[] STRINGS = {decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars(""))};

	/**
	 * Create a new ADSAP2 server instance
	 *
	 * @param privateKey Private key of the server
	 * @param certChain Certificate chain of the server
	 * @param requestHandler Request handler instance
	 */
	public Adsap2Server(PrivateKey privateKey, X509Certificate[] certChain, InterfaceAdsap2RequestHandler requestHandler)
	{
		// Long.parseLong throws NumberFormatException if the property holds non-numeric text, so a
		// bad setting fails construction.
		inactivityTimeout = Long.parseLong(System.getProperties().getProperty(STRINGS[40], STRINGS[39]));
		privateKeys = new ArrayList<>();
		privateKeys.add(privateKey);
		certificateChains = new ArrayList<>();
		certificateChains.add(certChain);
		this.requestHandler = requestHandler;
	}
	
	/**
	 * Create a new server instance that accepts List of private keys and certificate chains
	 * 
	 * @param privateKeys Private keys
	 * 
	 * @param certChains Certificate chains
	 * @throws ExceptionRequestFailed
	 */
	public Adsap2Server(ArrayList<PrivateKey> privateKeys, ArrayList<X509Certificate[]> certChains, InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed
	{
		inactivityTimeout = Long.parseLong(System.getProperties().getProperty(STRINGS[48], STRINGS[47]));
		
		try
		{
			// Keys and chains must come in equal counts; a null list throws NullPointerException
			// here rather than ExceptionRequestFailed.
			if(privateKeys.size() != certChains.size())
			{
				Trace.logError(STRINGS[46], STRINGS[45]);
				throw new ExceptionRequestFailed();
			}
			// Copies into fresh lists so later changes to the caller's lists don't reach the
			// server.
			this.privateKeys = new ArrayList<>();
			this.privateKeys.addAll(privateKeys);
			this.certificateChains = new ArrayList<>();
			this.certificateChains.addAll(certChains);
			this.requestHandler = requestHandler;
		}
		catch(ExceptionRequestFailed e)
		{
			throw e;
		}
	}
	
	/**
	 * Set the server port
	 * 
	 * @param port Server port.  Default is 3871
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public void setPort(int port) throws ExceptionRequestFailed
	{
		try
		{
			// run reads the port only when it binds the socket, so changing it is refused once the
			// service is active.
			if(isServiceActive())
			{
				Trace.logError(STRINGS[41], STRINGS[42]);
				throw new ExceptionRequestFailed();
			}
			this.port = port;
		}
		catch(ExceptionRequestFailed e)
		{
			throw e;
		}
	}

	/**
	 * Set the security ciphers to use
	 * 
	 * @param ciphers Ciphers to use.  Default is ADSAP2_CIPHERS
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public void setCiphers(String[] ciphers) throws ExceptionRequestFailed
	{
		try
		{
			if(isServiceActive())
			{
				Trace.logError(STRINGS[51], STRINGS[52]);
				throw new ExceptionRequestFailed();
			}
			this.ciphers = ciphers;
		}
		catch(ExceptionRequestFailed e)
		{
			throw e;
		}
	}
	
	/**
	 * Set the service inactivity timeout value.  If any connections are active
	 * and the time since their last activity exceeds this value, the
	 * connection is stopped.
	 * Calling this method after the service has been started throws an ExceptionRequestFailed.
	 * 
	 * @param timeout Inactivity timeout in milliseconds.
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public void setInactivityTimeout(long timeout) throws ExceptionRequestFailed
	{
		try
		{
			if(isServiceActive())
			{
				Trace.logError(STRINGS[50], STRINGS[49]);
				throw new ExceptionRequestFailed();
			}
			this.inactivityTimeout = timeout;
		}
		catch(ExceptionRequestFailed e)
		{
			throw e;
		}
	}

	/**
	 * Set the Request Handler instance
	 * @param requestHandler
	 * @throws ExceptionRequestFailed
	 */
	public void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed
	{
		try
		{
			if(isServiceActive())
			{
				Trace.logError(STRINGS[31], STRINGS[30]);
				throw new ExceptionRequestFailed();
			}
			this.requestHandler = requestHandler;
		}
		catch(ExceptionRequestFailed e)
		{
			throw e;
		}
	}
	
	/**
	 * Check if the service is active 
	 * 
	 * @return true if active
	 */
	public synchronized boolean isServiceActive()
	{
		// Active while either the thread or the socket exists; run's finally clears serviceThread
		// before closing and nulling the socket, so the server reads as active until both are
		// gone.
		if(serviceThread != null)
		{
			return true;
		}
		
		if(serverSocket == null)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stop service
	 */
	public synchronized void stopService()
	{
		Trace.logInfo(STRINGS[23], STRINGS[27]);
		
		// Clearing serviceThread first breaks the accept loop's condition; the interrupt does not
		// unblock accept(), so closing the socket is what makes accept throw and run reach its
		// finally.
		Thread thr = serviceThread;
		serviceThread = null;
		if(thr != null)
		{
			thr.interrupt();
		}
		closeServerSocket();
		if(thr != null)
		{
			Trace.logInfo(STRINGS[26], STRINGS[20]);
			try {
				// Waits for run's cleanup while holding this object's lock, so run must not need
				// that lock to finish.
				thr.join();
			} catch (InterruptedException e) {
				Trace.logError(STRINGS[24], STRINGS[22], e);
			}
		}
		Trace.logInfo(STRINGS[25], STRINGS[21]);
	}
	
	/**
	 * Start service
	 * 
	 * @throws ExceptionRequestFailed
	 */
	public synchronized void startService() throws ExceptionRequestFailed
	{
		try
		{
			if(isServiceActive())
			{
				Trace.logError(STRINGS[35], STRINGS[32]);
				throw new ExceptionRequestFailed();
			}
			Trace.logInfo(STRINGS[36], STRINGS[34]);
			serviceThread = new Thread(this, STRINGS[33]);
			serviceThread.start();
			// Returns once run signals through m_AcceptMonitor after binding the socket.
			m_AcceptMonitor.waitUntilStartupComplete();
		}
		catch(ExceptionRequestFailed e)
		{
			throw e;
		}
	}
	
	/**
	 * Close the server socket
	 */
	private void closeServerSocket()
	{
		if(serverSocket == null)
		{
			Trace.logInfo(STRINGS[17], STRINGS[14]);
			return;
		}
		try{
			Trace.logInfo(STRINGS[19], STRINGS[18]);
			serverSocket.close();
		}catch(IOException e){
			Trace.logError(STRINGS[15], STRINGS[16], e);
		}
	}
	
	/**
	 * Remove a client connection.
	 * 
	 * @param con ClientConnection instance
	 */
	public void removeConnection(ClientConnection con)
	{
		connections.remove(con);
		Trace.logInfo(STRINGS[38], STRINGS[37] + connections.size());
		// Only removing the last connection suspends the watchdog, so it sleeps while there is
		// nothing to check.
		if(connections.size() > 0)
		{
			return;
		}
		if(inactivityMonitor != null)
		{
			inactivityMonitor.suspendThread();
		}
	}
	
	/**
	 * Add a new client connection
	 * 
	 * @param con ClientConnection instance
	 */
	public void addConnection(ClientConnection con)
	{
		connections.add(con);
		Trace.logInfo(STRINGS[43], STRINGS[44] + connections.size());
		if(inactivityMonitor != null)
		{
			inactivityMonitor.resumeThread();
		}
	}
	
	/**
	 * Stop every connection that has been idle longer than the inactivity timeout
	 */
	void checkInactivity()
	{
		long			currentTime;
		ClientConnection con;
		
		currentTime = System.currentTimeMillis();
		// Iterates over a clone so connections can be added or removed during the loop; with a
		// 60000 ms timeout, a connection last active 61000 ms ago is stopped, while one at exactly
		// 60000 ms is kept.
		for(Enumeration en = ((Vector)connections.clone()).elements(); en.hasMoreElements();)
		{
			con = (ClientConnection)en.nextElement();
			if((currentTime - con.getLastActivityTime()) > inactivityTimeout)
			{
				Trace.logInfo(STRINGS[28], STRINGS[29]);
				con.stopConnection();
			}
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		Socket 		sock;
		ClientConnection 	con;
		// the cleanup logs with different texts depending on how the accept loop ended
		String cleanupTag = STRINGS[4];
		String cleanupText = STRINGS[5];
		
		try
		{
			if(requestHandler == null)
			{
				Trace.logError(STRINGS[2], STRINGS[10]);
				cleanupTag = STRINGS[1];
				cleanupText = STRINGS[12];
				return;
			}
			// Started then suspended at once because no connection exists yet; addConnection
			// resumes it.
			inactivityMonitor = new ServerWatchdog(this, inactivityTimeout);
			inactivityMonitor.start();
			inactivityMonitor.suspendThread();
			serverSocket = new ServerSocket(port);
			m_AcceptMonitor.startupComplete();
			// Loops until stopService sets serviceThread to null; each accepted socket gets its
			// own ClientConnection, which receives this server.
			while(serviceThread == Thread.currentThread())
			{
				Trace.logInfo(STRINGS[3], STRINGS[7]);
				sock = serverSocket.accept();
				new ClientConnection(this, sock);
			}
			cleanupTag = STRINGS[13];
			cleanupText = STRINGS[11];
		}
		catch(IOException e)
		{
			Trace.logError(STRINGS[0], STRINGS[9], e);
			cleanupTag = STRINGS[6];
			cleanupText = STRINGS[8];
		}
		finally
		{
			// Clears the thread marker and socket so isServiceActive turns false, then stops the
			// watchdog, then stops each remaining connection.
			serviceThread = null;
			closeServerSocket();
			serverSocket = null;
			if(inactivityMonitor != null)
			{
				inactivityMonitor.stopThread();
			}
			inactivityMonitor = null;
			// Removes from the front until empty; if another thread empties the vector between
			// size() and remove(0), the exception is caught and the loop re-checks the size.
			while(connections.size() > 0)
			{
				try
				{
					con = (ClientConnection)connections.remove(0);
					con.stopConnection();
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					Trace.logInfo(cleanupTag, cleanupText);
				}
			}
			connections.clear();
			if(requestHandler != null)
			{
				requestHandler.serverStopped();
			}
			// Signalled last, after the handler has been told the server stopped.
			m_AcceptMonitor.executionComplete();                        
		}
	}

	/**
	 * Package-level static accessors hand out the live lists and array, not copies, so callers
	 * share the server's state.
	 */
	static ArrayList<PrivateKey> getPrivateKeys(Adsap2Server server) { return server.privateKeys; }
	static ArrayList<X509Certificate[]> getCertificateChains(Adsap2Server server) { return server.certificateChains; }
	static String[] getCiphers(Adsap2Server server) { return server.ciphers; }
	static void runInactivityCheck(Adsap2Server server) { server.checkInactivity(); }
	static String getSystemProperty() { return systemProperty; }
	static void setSystemProperty(String value) { systemProperty = value; }

	private static char[] toChars(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 0x59;
		}
		return cs;
	}

	private static String decode(char[] cs)
	{
		int length = cs.length;
		char[] cs1 = cs;
		for (int i = 0; (length = length) > i; i++)
		{
			char[] cs2 = cs1;
			int i1 = i;
			char c1 = cs2[i1];
			int i2;
			switch (i % 5)
			{
				case 0:
					i2 = 102;
					break;
				case 1:
					i2 = 113;
					break;
				case 2:
					i2 = 20;
					break;
				case 3:
					i2 = 10;
					break;
				default:
					i2 = 89;
					break;
			}
			cs2[i1] = (char) (c1 ^ i2);
		}
		return new String(cs1).intern();
	}
}

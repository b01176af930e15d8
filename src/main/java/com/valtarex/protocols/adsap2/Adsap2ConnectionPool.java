/*
 * This is a process-wide keyed pool built on GenericKeyedObjectPool, with its limits and eviction
 * timing read from system properties at class load. borrowObject turns a pooled Adsap2Key into a
 * live session through the shared Adsap2SessionFactory before returning it. Two static maps record
 * which Adsap2Client uses which key. clearByAddress copies matching entries into the cleared map,
 * which other code in the package reads through the package-private getters.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class Adsap2ConnectionPool extends GenericKeyedObjectPool {
	/**
	 * Each limit is parsed once at class load, so a malformed property value fails class
	 * initialization. A negative maxTotal means no overall limit in GenericKeyedObjectPool.
	 */
	private static final int maxActive = Integer.parseInt(System.getProperties().getProperty(xorToString(xorChars("")),
			Integer.toString(4)));
	private static final int maxIdle = Integer.parseInt(System.getProperties().getProperty(xorToString(xorChars("")),
			Integer.toString(1)));
	private static final int maxTotal = Integer.parseInt(System.getProperties().getProperty(xorToString(xorChars("")),
			Integer.toString(-1)));
	private static final long maxWait = Long.parseLong(System.getProperties().getProperty(xorToString(xorChars("")),
			Long.toString(100)));
	private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperties().getProperty(
			xorToString(xorChars("")), Long.toString(10000)));
	private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperties().getProperty(
			xorToString(xorChars("")), Long.toString(600000)));

	private static final int minIdle = Integer.parseInt(System.getProperties().getProperty(xorToString(xorChars("")),
			Integer.toString(0)));
	private static final int poolRetryDelay = Integer.parseInt(System.getProperties().getProperty(xorToString(xorChars("")),
			Integer.toString(500)));

	private static Adsap2SessionFactory factory = null;
	private static HashMap sessionsByClient = new HashMap();
	private static HashMap clearedSessions = new HashMap();
	/**
	 * This line must stay after the factory declaration. Otherwise the `factory = null`
	 * initializer would run after the constructor and wipe out the factory it created.
	 */
	private static Adsap2ConnectionPool instance = new Adsap2ConnectionPool();

	/**
	 * The three test flags make the pool validate objects through the factory on borrow, on return
	 * and during eviction runs. With WHEN_EXHAUSTED_BLOCK, a borrow waits at most maxWait (100 ms
	 * by default) for a free object under its key before it fails.
	 */
	private Adsap2ConnectionPool() {
		factory = new Adsap2SessionFactory(null);
		this.setFactory(factory);
		this.setMaxActive(maxActive);
		this.setMaxIdle(maxIdle);
		this.setMaxTotal(maxTotal);
		this.setMaxWait(maxWait);
		this.setTestOnBorrow(true);
		this.setTestOnReturn(true);
		this.setTestWhileIdle(true);
		this.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		// By default, an eviction run happens every 10000 ms and removes objects that have been
		// idle for at least 600000 ms.
		this.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		this.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}

	public static Adsap2ConnectionPool getInstance() {
		return instance;
	}

	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException, ExceptionRequestFailed,
			Exception {
		Object obj = super.borrowObject(key);
		// A pooled key is turned into a live session before it is handed out.
		if (obj instanceof Adsap2Key) {
			try {
				// If session creation fails, the slot is handed back to the pool under the same
				// key before the Exception or Error propagates.
				obj = factory.createSession((Adsap2Key) obj);
			} catch (Exception e) {
				this.returnObject(key, null);
				throw e;
			} catch (Error e) {
				this.returnObject(key, null);
				throw e;
			}
		}

		return obj;
	}

	public static void addObserver(Observer o) {
		// The factory is assigned when the singleton is built at class load, so it is set before
		// any observer call.
		factory.addObserver(o);
	}

	public static void deleteObserver(Observer o) {
		factory.deleteObserver(o);
	}

	/**
	 * Entries whose key address equals the given string are copied into clearedSessions. They are
	 * not removed from sessionsByClient, and a null address matches nothing. clearedSessions is
	 * written while holding the sessionsByClient lock.
	 */
	public static void clearByAddress(String address) {
		synchronized (sessionsByClient) {
			for (Map.Entry entry : (Set<Map.Entry>) sessionsByClient.entrySet()) {
				Adsap2Client client = (Adsap2Client) entry.getKey();
				Adsap2Key key = (Adsap2Key) entry.getValue();

				if (key.getAddress().equals(address))
					clearedSessions.put(client, key);
			}
		}
	}

	/**
	 * Do not use this function outside of this package.
	 */
	static HashMap getSessionsByClient() {
		// Callers that iterate this map should synchronize on it, as clearByAddress does.
		return sessionsByClient;
	}

	/**
	 * Do not use this function outside of this package.
	 */
	static HashMap getClearedSessions() {
		return clearedSessions;
	}

	private static char[] xorChars(String x) {
		char[] xorBuffer = x.toCharArray();
		if (xorBuffer.length == 1)
			xorBuffer[0] ^= 13;
		return xorBuffer;
	}

	private static String xorToString(char[] x) {
		int xorSize = x.length;
		char xorBuffer[] = x;
		for (int xorIndex = 0; xorIndex < xorSize; xorIndex++) {
			switch (xorIndex % 5) {
			case 0:
				xorBuffer[xorIndex] ^= 72;
				break;
			case 1:
				xorBuffer[xorIndex] ^= 4;
				break;
			case 2:
				xorBuffer[xorIndex] ^= 94;
				break;
			case 3:
				xorBuffer[xorIndex] ^= 122;
				break;
			default:
				xorBuffer[xorIndex] ^= 13;
			}
		}
		return (new String(xorBuffer)).intern();
	}
}

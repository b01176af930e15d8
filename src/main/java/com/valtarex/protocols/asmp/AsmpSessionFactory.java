/*
 * Supplies and cleans up ASMP sessions for a keyed Apache Commons object pool, and tells
 * registered observers when a pooled session stops being usable. makeObject returns the key
 * itself, so a pooled entry may be either its key String or a ThreadAsmpSession, and
 * destroyObject, validateObject and passivateObject each check for null or a String before
 * treating the entry as a session. createSession resolves an address and starts a session on it.
 * Both the failure path of createSession and destroyObject end a session through logoutAndStop.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

class AsmpSessionFactory extends Observable implements KeyedPoolableObjectFactory {
	/**
	 * Built once when the class initializes, so the log calls below index a fixed table (indexes 0
	 * to 10) and never rebuild the text.
	 */
	private static final String[] strings = { xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) };

	private AsmpSessionFactory() {
	}

	AsmpSessionFactory(AsmpSessionTag tag) { this(); }

	public Object makeObject(Object k) {
		// the object created by the pool is just the key
		return k;
	}

	/**
	 * Resolving the name can throw UnknownHostException before any session exists, so nothing
	 * needs cleanup on that path.
	 */
	public ThreadAsmpSession createSession(String address) throws UnknownHostException, IOException {
		ThreadAsmpSession session = null;
		Trace.logInfo(strings[6], strings[7] + address + "");

		// instantiate an asmp session and start it up
		InetAddress hostAddress = InetAddress.getByName(address);
		// The retry count and retry delay come from AnonymousAsmpConnectionPool's static getters,
		// so every new session uses the pool-wide settings.
		session = new ThreadAsmpSession(hostAddress, false, 30000, AnonymousAsmpConnectionPool.getRetries(), AnonymousAsmpConnectionPool.getRetryDelay());

		// A false return from startSession is turned into an IOException so that one catch handles
		// both failure forms: the half-started session is logged out and its thread stopped before
		// the exception reaches the caller.
		try {
			if (!session.startSession()) {
				throw new IOException(strings[8]);
			}
		} catch (IOException e) {
			logoutAndStop(session);
			throw e;
		}

		return session;
	}

	/**
	 * Null or String entries own no thread, so there is nothing to stop.
	 */
	public void destroyObject(Object k, Object object) {
		if (object == null || object instanceof String) {
			return;
		}

		ThreadAsmpSession session = (ThreadAsmpSession) object;
		// The key is cast to String, so a key of any other type throws ClassCastException here.
		Trace.logInfo(strings[9], strings[10] + (String) k + "");

		logoutAndStop(session);
	}

	public boolean validateObject(Object k, Object object) {
		if (object == null || object instanceof String) {
			// a key that has not been replaced by a session yet is valid; a missing object is not
			return (object != null);
		}

		ThreadAsmpSession session = (ThreadAsmpSession) object;
		if ((session == null) || (k == null) || (k == null)) {
			Trace.logInfo(strings[4], strings[2]);
			return false;
		} else if (session.getSessionStatus() != 2) {
			Trace.logInfo(strings[3], strings[5] + session.getTargetAddress().getHostAddress() + "");
			notifyObservers(session);
			return false;
		}
		return true;
	}

	public void activateObject(Object k, Object object) {
	}

	/**
	 * Clears the username when a session goes back to the pool, so the next borrower does not
	 * inherit the previous user's identity.
	 */
	public void passivateObject(Object k, Object object) {
		if (object == null || object instanceof String) {
			return;
		}

		ThreadAsmpSession session = (ThreadAsmpSession) object;
		session.setUsername(null);
	}

	/**
	 * Observable delivers nothing unless the changed flag is set, so setting it first makes every
	 * call here reach the observers.
	 */
	@Override
	public void notifyObservers(Object obj) {
		setChanged();
		super.notifyObservers(obj);
	}

	/*
	 * Logs the session out without propagating a failed logout, and always stops the session's thread.
	 */
	static void logoutAndStop(ThreadAsmpSession session) {
		if (session != null) {
			try {
				session.logout();
			} catch (ExceptionRequestFailed e) {
				Trace.logInfo(strings[1], strings[0]);
			} finally {
				// Being in finally, the thread is stopped even when logout throws an exception
				// that this method does not catch.
				session.stopThread();
			}

		}
	}

	/**
	 * Only a one-character input has its character XORed with 0x4B; longer or empty inputs come
	 * back unchanged.
	 */
	private static char[] xorToChars(String input) {
		char[] characters = input.toCharArray();
		if (characters.length == 1)
			characters[0] ^= 0x4B;
		return characters;
	}

	/**
	 * XORs each character in place with a key picked by its index modulo 5, so the five keys
	 * repeat; for example index 7 gives 7 % 5 = 2 and uses 0x5D. The result is interned, so equal
	 * results share one String instance.
	 */
	private static String xorToString(char[] characters) {
		int size = characters.length;
		for (int i = 0; i < size; i++) {
			int decryptionLetter = 0;
			switch (i % 5) {
			case 0:
				decryptionLetter = 0x5D;
				break;
			case 1:
				decryptionLetter = 0x43;
				break;
			case 2:
				decryptionLetter = 0x5D;
				break;
			case 3:
				decryptionLetter = 0x74;
				break;
			default:
				decryptionLetter = 0x4B;
				break;
			}
			characters[i] ^= decryptionLetter;
		}
		return new String(characters).intern();
	}
}

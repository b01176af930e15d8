/*
 * Builds one ThreadAsmpSession per AsmpKey and records it in AsmpConnectionPool's session-to-key
 * map, whose lock also guards the cleared-sessions map. A key still in the pool counts as a valid
 * placeholder. A session fails validation if it is cleared, silently, or if its status is not 2
 * (up), in which case observers are told.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sessions for AsmpConnectionPool by AsmpKey: certificate-based keys open an SSL session
 * with the key's certificates, the others log in with the key's username and password.
 */
class AsmpKeySessionFactory extends AsmpSessionFactory {

	AsmpKeySessionFactory(AsmpSessionTag tag) { super(tag); }

	public ThreadAsmpSession createSession(AsmpKey key) throws UnknownHostException, IOException {
		InetAddress hostAddress = InetAddress.getByName(key.getAddress());
		// The 30000 ms timeout serves for connecting and for each reply wait; a certificate-based
		// key asks for SSL.
		ThreadAsmpSession session = new ThreadAsmpSession(hostAddress, key.isCertificateBased(), 30000, AsmpConnectionPool.getRetries(), AsmpConnectionPool.getRetryDelay());
		if (key.isCertificateBased()) {
			// Certificates must be set before startSession, which uses them when it switches the
			// connection to SSL.
			session.setCertificates(key.getPrivateKey(), key.getClientCertificate(), key.getTrustedCertificate());
		}

		try {
			// Login is tried only for keys that are not certificate-based. A refusal by either
			// step becomes an IOException, so the single catch below calls logoutAndStop and
			// rethrows.
			if (!session.startSession() || (!key.isCertificateBased() && !session.login(key.getUsername(), key.getPassword()))) {
				throw new IOException();
			}
		} catch (IOException e) {
			logoutAndStop(session);
			throw e;
		}

		synchronized (AsmpConnectionPool.getSessionsByKey()) {
			AsmpConnectionPool.getSessionsByKey().put(session, key);
		}
		return session;
	}

	public void destroyObject(Object k, Object object) {
		if (object == null || object instanceof AsmpKey) {
			return;
		}

		synchronized (AsmpConnectionPool.getSessionsByKey()) {
			AsmpConnectionPool.getSessionsByKey().remove(object);
			AsmpConnectionPool.getClearedSessions().remove(object);
		}
		logoutAndStop((ThreadAsmpSession) object);
	}

	public boolean validateObject(Object k, Object object) {
		if (object == null || object instanceof AsmpKey) {
			// a key that has not been replaced by a session yet is valid; a missing object is not
			return (object != null);
		}

		ThreadAsmpSession session = (ThreadAsmpSession) object;
		synchronized (AsmpConnectionPool.getSessionsByKey()) {
			if (AsmpConnectionPool.getClearedSessions().containsKey(session)) {
				return false;
			}
		}
		if (session.getSessionStatus() != 2) {
			notifyObservers(session);
			return false;
		}
		return true;
	}

	/**
	 * On return to the pool the username is cleared, so the next borrower's SNMP requests carry no
	 * username field until one is set again.
	 */
	public void passivateObject(Object k, Object object) {
		if (object == null || object instanceof AsmpKey) {
			return;
		}

		((ThreadAsmpSession) object).setUsername(null);
	}
}

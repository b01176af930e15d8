package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Keyed factory for a commons-pool pool. makeObject returns only the key, and createSession turns
 * a key into an established Adsap2Client recorded in Adsap2ConnectionPool's client-to-key map.
 * destroyObject and validateObject treat a key still in the pool as a placeholder. For a real
 * client they consult the cleared-sessions map under the lock of the client map. A client that is
 * cleared or inactive fails validation and is announced to observers.
 */
class Adsap2SessionFactory extends Observable implements KeyedPoolableObjectFactory {
	private Adsap2SessionFactory() {
	}

	public Object makeObject(Object k) {
		// the object created by the pool is just the key
		return k;
	}

	public Adsap2Client createSession(Adsap2Key key) throws UnknownHostException, IOException, ExceptionRequestFailed {
		// instantiate an adsap2 client and establish its session
		Adsap2Client client = new Adsap2Client(InetAddress.getByName(key.getAddress()), key.getPrivateKey(),
				key.getClientCertificateChain(), key.getTrustedCertificateChain());
		// The session is established before it is registered, so a failed connection leaves
		// nothing in the map.
		client.establishSession();

		synchronized (Adsap2ConnectionPool.getSessionsByClient()) {
			Adsap2ConnectionPool.getSessionsByClient().put(client, key);
		}
		return client;
	}

	public void destroyObject(Object k, Object object) throws Exception {
		if (object == null || object instanceof Adsap2Key) {
			return;
		}

		Adsap2Client client = (Adsap2Client) object;
		synchronized (Adsap2ConnectionPool.getSessionsByClient()) {
			Adsap2ConnectionPool.getSessionsByClient().remove(client);
			Adsap2ConnectionPool.getClearedSessions().remove(client);
		}
		// The session is stopped after it has left both maps, outside their lock.
		client.stopSession();
	}

	public boolean validateObject(Object k, Object object) {
		if (object == null || object instanceof Adsap2Key) {
			// a key that has not been replaced by a session yet is valid; a missing object is not
			return (object != null);
		}

		Adsap2Client client = (Adsap2Client) object;
		boolean cleared;
		synchronized (Adsap2ConnectionPool.getSessionsByClient()) {
			cleared = Adsap2ConnectionPool.getClearedSessions().containsKey(client);
		}
		if (cleared || !client.isSessionActive()) {
			notifyObservers(client);
			return false;
		}
		return true;
	}

	public void activateObject(Object k, Object object) {
	}

	public void passivateObject(Object k, Object object) {
	}

	@Override
	public void notifyObservers(Object obj) {
		// Observable delivers only after setChanged, so every call reaches the observers.
		setChanged();
		super.notifyObservers(obj);
	}

	/**
	 * This is the only non-private constructor, and callers must pass an Adsap2SessionFactoryTag.
	 */
	Adsap2SessionFactory(Adsap2SessionFactoryTag tag) { this(); }
}

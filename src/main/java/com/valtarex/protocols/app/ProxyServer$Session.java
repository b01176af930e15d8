/*
 * Holds the id, host and port of a session that expires one hour after creation.
 */
package com.valtarex.protocols.app;

public class ProxyServer$Session
	{
	private long id;
	private String host;
	private int port;
	private long expiry;

	private ProxyServer$Session( long id, String name, int port )
		{
		// 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
		this.expiry = System.currentTimeMillis() + ( 60 * 60 * 1000 );
		this.id = id;
		this.host = name;
		this.port = port;
		}

	public long getId()
		{
		return id;
		}

	public int getPort()
		{
		return port;
		}

	public String getHost()
		{
		return host;
		}

	public boolean isExpired()
		{
		// The session is expired only after the current time is strictly past expiry.
		return ( ( expiry < System.currentTimeMillis() ) ? true : false );
		}
	}

/*
 * Copies bytes from client.input to the client socket, one byte per call to performTask. End of
 * input or a read or write failure closes the client and stops the thread.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ClientOutputPump extends ThreadContinuous
	{
	final IPv6ProxyClient	client;

	ClientOutputPump( IPv6ProxyClient client )
		{
		super( 0L );
		this.client = client;
		}

	public void performTask()
		{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
			{
			// Blocks until one byte arrives, or returns -1 at end of stream.
			int by = client.input.read();
			if ( by == -1 )
				{
				IPv6ProxyClient.closeClient( client );
				stopThread();
				return;
				}
			baos.write( by );
			}
		catch ( IOException e )
			{
			e.printStackTrace();
			IPv6ProxyClient.closeClient( client );
			stopThread();
			}

		if ( client.stopped == true )
			{
			stopThread();
			}

		// The buffer is empty when the read failed, so nothing is written then.
		if ( baos.size() != 0 )
			{
			try
				{
				// Holding the client's monitor keeps this write from interleaving with other code
				// that locks the same object.
				synchronized ( client )
					{
					OutputStream os = client.clientSocket.getOutputStream(); // Send it over to the client
					if ( client.clientSocket.isConnected() == true )
						{
						if ( os != null && baos != null )
							{
							os.write( baos.toByteArray() );
							}
						}
					else
						{
						IPv6ProxyClient.closeClient( client );
						stopThread();
						}
					}
				}
			catch ( IOException e )
				{
				e.printStackTrace();
				stopThread();
				IPv6ProxyClient.closeClient( client );
				}
			}
		}
	}

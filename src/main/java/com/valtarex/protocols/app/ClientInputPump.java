/*
 * Forwards bytes arriving on the client socket to client.output, one read per call to performTask.
 * Each pass reads whatever is available, or blocks for at least one byte, and writes that chunk
 * out. End of stream stops the thread; a socket or I/O failure also closes the client.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

class ClientInputPump extends ThreadContinuous
	{

	final IPv6ProxyClient	client;

	ClientInputPump( IPv6ProxyClient client )
		{
		super( 0L );
		this.client = client;
		}
	public void performTask()
		{
		int by, i;
		InputStream is;
		ByteArrayOutputStream bos;

		bos = new ByteArrayOutputStream();

		if ( client.stopped == true )
			{
			stopThread();
			}

		try
			{
			try
				{
				is = client.clientSocket.getInputStream(); // Get incoming data

				by = is.available();

				// available() returns 0 when nothing is buffered, so asking for one byte makes
				// read block for data instead of returning 0 at once on an empty array.
				if ( by == 0 )
					{
					by = 1;
					}

				byte bytes[] = new byte[ by ];
				i = is.read( bytes );

				// A -1 result means the client closed its side.
				if ( i == -1 )
					{
					stopThread();
					return;
					}

				else
					if ( i <= 0 )
						{
						// Be cooperative
						return;
						}

				// Only the first i bytes are copied, because read may fill fewer than the array
				// holds.
				for ( int j = 0; j < i; j++ )
					{
					bos.write( bytes[ j ] );
					}

				byte[] reply = bos.toByteArray();

				// Send it over to the remote
				if ( client.clientSocket.isConnected() == true )
					{
					client.output.write( reply ); // Pass all data received to the output
					bos.reset();
					}
				else
					{
					IPv6ProxyClient.closeClient( client );
					}
				}

			catch ( SocketException e )
				{
				e.printStackTrace();
				stopThread();
				IPv6ProxyClient.closeClient( client );
				}
			catch ( InterruptedIOException e )
				{
				// The read was interrupted; try again on the next pass.
				return;
				}
			catch ( IOException e )
				{
				e.printStackTrace();
				stopThread();
				IPv6ProxyClient.closeClient( client );
				}
			}
		catch ( Exception e )
			{
			// Runtime failures, such as a null socket or output, get the same stop-and-close
			// handling as I/O errors.
			e.printStackTrace();
			stopThread();
			IPv6ProxyClient.closeClient( client );
			}
		}
	}

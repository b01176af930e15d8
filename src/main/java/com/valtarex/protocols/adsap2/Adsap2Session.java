/*
 * Runs ADSAP2 message exchanges for either end over one SSL socket. startSession must come first,
 * because it opens the data streams. After that a client calls performRequest for each request,
 * and a server calls processRequest for each incoming request. Every exchange is one message
 * written and one read on the same streams.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * One ADSAP2 session over an SSL socket, the client side or the server side
 */
class Adsap2Session
{
	private SSLSocket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	public Adsap2Session(SSLSocket socket)
	{
		this.socket = socket;
	}

	/**
	 * Complete the handshake on the server side (the client's socket comes
	 * handshaken from SSLHelper) and open the streams
	 * 
	 * @throws IOException
	 */
	public void startSession() throws IOException
	{
		// Server-mode sockets handshake here, so a failed handshake surfaces from startSession
		// rather than from the first read.
		if (!socket.getUseClientMode())
			socket.startHandshake();
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Client side: send a request and read its reply
	 * 
	 * @param request Request Message
	 * 
	 * @return Reply Message
	 * 
	 * @throws ExceptionRequestFailed
	 * @throws IOException
	 */
	public synchronized Adsap2Message performRequest(Adsap2Message request) throws ExceptionRequestFailed, IOException
	{
		// The method is synchronized so concurrent callers cannot interleave their writes and take
		// each other's replies.
		out.write(request.toByteArray());
		out.flush();
		Adsap2Message reply = Adsap2Message.readMessage(in);
		// Each request type decides which reply it accepts; a set certificates request, for
		// example, wants command id 129.
		if (!request.isReplyValid(reply))
		{
			throw new ExceptionRequestFailed();
		}

		return reply;
	}

	/**
	 * Server side: read a request, hand it to the handler and send its reply
	 * 
	 * @param handler Request Handler
	 * 
	 * @throws ExceptionRequestFailed
	 * @throws ExceptionNotSupported
	 * @throws IOException
	 */
	public void processRequest(InterfaceAdsap2RequestHandler handler)
			throws ExceptionRequestFailed, ExceptionNotSupported, IOException
	{
		Adsap2Message request = Adsap2Message.readMessage(in);
		// The subject name comes from the SSL session's peer; an unauthenticated peer makes
		// getPeerPrincipal throw SSLPeerUnverifiedException, which is an IOException.
		Adsap2Message reply = handler.handleRequest(socket.getSession().getPeerPrincipal().getName(), request);
		out.write(reply.toByteArray());
		out.flush();
	}
}

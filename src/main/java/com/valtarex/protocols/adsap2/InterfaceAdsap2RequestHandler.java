/*
 * Server-side callbacks for ADSAP2. They supply the trusted certificates for a client's address,
 * receive notice that the server stopped, and give the reply to each request.
 * Adsap2Session.processRequest passes in the subject name of the client certificate and writes the
 * returned message straight back, so handleRequest must return a message.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public interface InterfaceAdsap2RequestHandler
{
	/**
	 * Certificates the server trusts for a client connection
	 * 
	 * @param clientAddress host address of the client
	 * 
	 * @return trusted certificates
	 */
	public X509Certificate[] getCertificates(String clientAddress);

	/**
	 * Called once the server has stopped
	 */
	public void serverStopped();

	/**
	 * Handle a request and give its reply
	 * 
	 * @param subjectName Subject name of the client certificate
	 * @param request Request Message
	 * 
	 * @return Reply Message
	 * 
	 * @throws ExceptionRequestFailed
	 * @throws ExceptionNotSupported
	 */
	public Adsap2Message handleRequest(String subjectName, Adsap2Message request)
			throws ExceptionRequestFailed, ExceptionNotSupported;
}

/*
 * Checks an incoming request, routes it by command id to one of four overridable handlers, and
 * returns that handler's reply. handleRequest rejects a null or invalid request with
 * ExceptionRequestFailed before dispatch. It casts the request to the type that matches ids 1 to 4
 * and treats any other id as unsupported. The four protected handlers return fixed status replies
 * until a subclass overrides them. Log texts come from a static table that the two private helpers
 * build at class load, so the table is ready before any handler logs.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public abstract class AbstractAdsap2RequestHandler implements InterfaceAdsap2RequestHandler
{
    /**
     * Built once at class initialization; each entry passes through toLiteralChars and then
     * decodeLiteral, and callers index the table directly, so reordering entries changes which
     * text each log call uses.
     */
    private static final String messages[] = { decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")),
                                               decodeLiteral(toLiteralChars("")), };

    @Override
    public X509Certificate[] getCertificates(String clientAddress)
    {
        // Returns null for every client address; a subclass can override this to supply
        // certificates.
        return null;
    }

    public AbstractAdsap2RequestHandler()
    {
    }

    @Override
    public void serverStopped()
    {
        Trace.logInfo(messages[1], messages[0]);
    }

    @Override
    public Adsap2Message handleRequest(String subjectName, Adsap2Message request)
            throws ExceptionRequestFailed, ExceptionNotSupported
    {
        // Read once into a local, so every case in the switch sees the same value for this call.
        int loopBreakFlag = Adsap2Message.loopBreakFlag;
        try
        {
            // Checked first so that isValid below is never called on null.
            if(request == null)
            {
                Trace.logError(messages[7], messages[6]);
                throw new ExceptionRequestFailed();
            }
        }
        catch(ExceptionRequestFailed ex)
        {
            throw ex;
        }
        try
        {
            if(!request.isValid())
            {
                Trace.logError(messages[4], messages[2]);
                throw new ExceptionRequestFailed();
            }
        }
        catch(ExceptionRequestFailed ex)
        {
            throw ex;
        }
        Adsap2Message reply;
        // While the flag is set, each handler falls through to the next one
        switch(request.getCommandId())
        {
        // With the flag at zero, command 3 for example jumps straight to case 3, calls
        // handlePreAuthorizeRequest and returns its reply; cases 1 and 2 are not run.
        case 1: // '\001'
            // The cast relies on the command id matching the concrete request type.
            reply = handleSetCertificatesRequest(subjectName,
                                            (Adsap2SetCertificatesRequest)request);
            if(loopBreakFlag == 0)
                return reply;
            // fall through

        case 2: // '\002'
            reply = handleClearCertificatesRequest(subjectName, (Adsap2ClearCertificatesRequest)request);
            if(loopBreakFlag == 0)
                return reply;
            // fall through

        case 3: // '\003'
            reply = handlePreAuthorizeRequest(subjectName, (Adsap2PreauthorizeRequest)request);
            if(loopBreakFlag == 0)
                return reply;
            // fall through

        case 4: // '\004'
            try
            {
                reply = handleAuthorizeRequest(subjectName, (Adsap2AuthorizeRequest)request);
                if(loopBreakFlag == 0)
                    return reply;
            }
            catch(ExceptionRequestFailed ex)
            {
                throw ex;
            }
            // fall through

        default:
            // Ids other than 1 to 4 land here, as does any call in which the flag kept every case
            // from returning.
            break;
        }
        try
        {
            // For command id 7 the log text is the message prefix followed by 7, and
            // ExceptionNotSupported goes to the caller.
            Trace.logError(messages[3], messages[5] + request.getCommandId() + "");
            throw new ExceptionNotSupported();
        }
        catch(ExceptionRequestFailed ex)
        {
            throw ex;
        }
    }

    protected Adsap2StatusReply handleSetCertificatesRequest(String subjectName,
            Adsap2SetCertificatesRequest request) throws ExceptionRequestFailed
    {
        // Dummy Handler. Add real implementation in derived class
        return Adsap2StatusReply.createSetCertificatesReply(256);
    }

    protected Adsap2StatusReply handleClearCertificatesRequest(String subjectName,
            Adsap2ClearCertificatesRequest request) throws ExceptionRequestFailed
    {
        // Dummy Handler. Add real implementation in derived class
        return Adsap2StatusReply.createClearCertificatesReply(256);

    }

    protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String subjectName,
            Adsap2PreauthorizeRequest request) throws ExceptionRequestFailed
    {
        // Dummy Handler. Add real implementation in derived class
        return Adsap2PreauthorizeReply.createPreauthorizeReply(256);
    }

    protected Adsap2AuthorizeReply handleAuthorizeRequest(String subjectName,
            Adsap2AuthorizeRequest request) throws ExceptionRequestFailed
    {
        // Dummy Handler. Add real implementation in derived class
        return Adsap2AuthorizeReply.createAuthorizeReply(256);
    }

	private static char[] toLiteralChars(String inputStr)      {
		char literalChar[] = inputStr.toCharArray();
		// Only a one-character input gets this extra XOR with 0x3C; longer inputs pass unchanged
		// to decodeLiteral.
		if (literalChar.length == 1) literalChar[0] ^= 0x3C;
		return literalChar;
	}
	
	private static String decodeLiteral(char decodeChar[])     {
		int inputLength = decodeChar.length;
		for (int i = 0; i < inputLength; i++) {
			String key = "";
			// The key cycles through five characters by position, so index 7 uses the same key as
			// index 2.
			switch (i%5) {
			case 0:  key += "G" ; break;
			case 1:  key += "_" ; break;
			case 2:  key += "\020" ; break;
			case 3:  key += "q" ; break;
			default: key += "<" ; break;
			}
			// The passed array is overwritten in place; toLiteralChars supplies a new array from
			// toCharArray on each call.
			decodeChar[i] = (char) (decodeChar[i] ^ key.charAt(0));
		}
		// Interned so that equal texts share one String instance.
		return new String(decodeChar).intern();
	}		
}

package com.valtarex.protocols.socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public class SSLHandshakeCompletedListener implements HandshakeCompletedListener
{
    // Latch which keeps track of whether or not the handshake has completed.
    // The default value is false.
    boolean handshakeDone = false;

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        setHandshakeCompleted(true);
    }
    
    synchronized void setHandshakeCompleted(boolean handshakeDone )
    {
        this.handshakeDone = handshakeDone;
    }
    
    public synchronized boolean isHandshakeCompleted()
    {
        return handshakeDone;
    }
}

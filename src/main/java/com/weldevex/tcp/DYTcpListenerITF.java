package com.weldevex.tcp;

/**
 * Receives the connection events and the messages of a DYTcpClient.
 */
public interface DYTcpListenerITF {
    void connectionOpened();

    void connectionClosed();

    void callbackMessageReceiver(String message);
}

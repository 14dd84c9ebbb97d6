package com.weldevex.wsclient;

/**
 * Receives the connection events and the text messages of a DYWebSocketClient.
 */
public interface DYWebSocketListener {
    void webSocketOnConnected();

    void webSocketOnDisconnected();

    void webSocketOnConnectError();

    void webSocketOnTextMessage(String message);
}

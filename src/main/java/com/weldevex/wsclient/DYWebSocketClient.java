/*
 * Wraps a WebSocket connection from the nv-websocket-client library and passes its connection
 * events and text messages to one listener. connectAsynchronously closes any current socket,
 * builds a new one, attaches an adapter and starts a non-blocking connect. A failure while
 * building the socket is reported as a connect error. Every callback is queued on one static
 * single-thread executor that all instances share, so listener calls never run at the same time
 * and keep their queue order. sendMessage and disconnect do nothing until a socket exists.
 */
package com.weldevex.wsclient;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DYWebSocketClient {
    /**
     * Null until the first connect; each connect replaces it with a new socket.
     */
    public WebSocket mWS;
    public DYWebSocketListener mListener;

    // listener callbacks are delivered serially on a single background thread
	public static ExecutorService mSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("DYWebSocketClient"));

    public DYWebSocketClient(DYWebSocketListener listener){
        mListener = listener;
    }

    public void sendMessage(String text){
        if (mWS != null){
            // sendText queues the frame and returns at once.
            mWS.sendText(text);
        }
    }
    
    public void disconnect() {
        if (mWS != null){
            mWS.disconnect();
        }
    }
    
    public void connectAsynchronously(String address) {
        createAndConnect(address);
    }

    private void createAndConnect(String address) {
        try {
            // The old socket's adapter still refers to mListener, so closing it can still report a
            // disconnect to the listener.
            disconnect();
            mWS = new WebSocketFactory().createSocket(address);
            // Listeners are attached before the connect starts, so no early event is missed.
            createListeners();
            mWS.connectAsynchronously();
        } catch (Throwable t) {
            // A bad address or a socket that cannot be made is reported as a connect error.
            DYLogger.e(t, "DYWebSocketClient: connect failed");
            // Sent through the same executor as the library callbacks, so this error reaches the
            // listener on the background thread like every other event.
            runOnExecutor(new DYRunnable("DYWebSocketClient") {
                @Override
                public void onRun() {
                    if (mListener != null) {
                        mListener.webSocketOnConnectError();
                    }
                }
            });
        }
    }

    private void createListeners(){
        if (mWS != null) {
            mWS.addListener(new WebSocketAdapter() {
                @Override
                public void onConnectError(final WebSocket websocket, final WebSocketException exception) throws Exception {
                    super.onConnectError(websocket, exception);
                    // The callback hands off from the library's thread to the serial executor, and
                    // mListener is read when the task runs, not when it is queued.
                    runOnExecutor(new DYRunnable("DYWebSocketClient") {
                        @Override
                        public void onRun() {
                            if (mListener != null) {
                                mListener.webSocketOnConnectError();
                            }
                        }
                    });
                }

                @Override
                public void onConnected(final WebSocket websocket, final Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
					runOnExecutor(new DYRunnable("DYWebSocketClient") {
						@Override
						public void onRun() {
                            if (mListener != null) {
                                mListener.webSocketOnConnected();
                            }
						}
					});
                }

                @Override
                public void onDisconnected(final WebSocket websocket, final WebSocketFrame serverCloseFrame, final WebSocketFrame clientCloseFrame, final boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    runOnExecutor(new DYRunnable("DYWebSocketClient") {
						@Override
						public void onRun() {
                            if (mListener != null) {
                                mListener.webSocketOnDisconnected();
                            }
						}
					});
                }

                @Override
                public void onTextMessage(final WebSocket websocket, final String text) throws Exception {
	                runOnExecutor(new DYRunnable("DYWebSocketClient") {
						@Override
						public void onRun() {
                            if (mListener != null) {
                                // remove tags from json
                                String message = text.replace("<DY_MSG_START>", "").replace("<DY_MSG_END>", "");
                                mListener.webSocketOnTextMessage(message);
                            }
						}
					});
                }
            });
        }
    }
    
    private void runOnExecutor(DYRunnable runnable) {
    	// All clients share this executor, so a slow listener delays the events of every
    	// connection.
    	mSerialExecutor.execute(runnable);
    }
}

package com.weldevex.stubserver;

/*
 * Stand-in for the vendor's mobile connector (preview mode): a WebSocket server on 127.0.0.1 at an
 * ephemeral port (org.java-websocket). It answers "startDevMode" with "devModeConnected" and can
 * send a variation of section.json to preview, the simulation mode start and stop, and the
 * disconnect.
 */

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYStubConnector extends WebSocketServer {

    public final DYStubServer mServer;
    /** The messages the SDK sent, in order. */
    public final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    public final CountDownLatch mStarted = new CountDownLatch(1);
    public volatile WebSocket mClient;

    public DYStubConnector(DYStubServer server) {
        super(new InetSocketAddress("127.0.0.1", 0));
        mServer = server;
        setReuseAddr(true);
        setDaemon(true);
    }

    public static DYStubConnector start(DYStubServer server) throws InterruptedException {
        DYStubConnector c = new DYStubConnector(server);
        c.start();
        c.mStarted.await(10, TimeUnit.SECONDS);
        return c;
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        mClient = conn;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (mClient == conn) {
            mClient = null;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        mReceived.add(message);
        try {
            JSONObject msg = new JSONObject(message);
            if ("startDevMode".equals(msg.optString("action"))) {
                mServer.mImplHelperSessionValue = Long.toHexString(mServer.mRandom.nextLong());
                send(new JSONObject().put("response", "devModeConnected").put("sessionKey", "dyImplHelper")
                        .put("sessionValue", mServer.mImplHelperSessionValue).put("userID", msg.optString("userID")));
            }
        } catch (JSONException ignored) {
        }
    }

    /** Sends one message to the connected SDK, framed as the SDK expects; false when none is connected. */
    public boolean send(JSONObject msg) {
        WebSocket c = mClient;
        if (c == null || !c.isOpen()) {
            return false;
        }
        c.send("<DY_MSG_START>" + msg + "<DY_MSG_END>");
        return true;
    }

    /**
     * Previews variation number index of the section's experiment of that type and name, in the
     * shape the SDK reads for a smart object (the type the tests and the example preview).
     */
    public boolean sendDevModeUpdated(String objectType, String objectName, int index) throws JSONException {
        JSONArray exps = mServer.mSection.getJSONArray("experiments");
        for (int i = 0; i < exps.length(); i++) {
            JSONObject exp = exps.getJSONObject(i);
            if (exp.getString("type").equals(objectType) && exp.getString("name").equals(objectName)) {
                JSONObject v = exp.getJSONArray("variations").getJSONObject(index);
                JSONObject variation = new JSONObject().put("name", v.getString("name")).put("varId", v.getString("varId"))
                        .put("selectedVar", v.getString("selectedVar")).put("params",
                                URLEncoder.encode(v.optJSONObject("params") != null ? v.getJSONObject("params").toString() : "{}",
                                        StandardCharsets.UTF_8));
                return send(new JSONObject().put("response", "devModeUpdated").put("varToPreview", new JSONObject()
                        .put("objectType", objectType).put("objectName", objectName)
                        .put("variationName", v.getString("name")).put("variation", variation)));
            }
        }
        return false;
    }

    /** "simulationModeStarted", "simulationModeStopped" or "devModeDisconnected". */
    public boolean sendResponse(String response) throws JSONException {
        return send(new JSONObject().put("response", response));
    }
}

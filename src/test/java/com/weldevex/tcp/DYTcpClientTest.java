/*
 * Runs DYTcpClient against a one-connection ServerSocket, with the test class as the listener that
 * logs messages and signals close. The accepted socket writes raw framed text. The tests check
 * that messages packed into or split across reads come out whole, and that stopClient leads to
 * connectionClosed.
 */
package com.weldevex.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client against a server socket on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class DYTcpClientTest implements DYTcpListenerITF {
    /**
     * Filled by callbackMessageReceiver and read by the test thread; the copy-on-write list keeps
     * reads and writes from different threads consistent.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final CountDownLatch mClosed = new CountDownLatch(1);
    private ServerSocket mServer;
    private Socket mAccepted;
    private DYTcpClient mClient;

    @Override
    public void connectionOpened() {
    }

    @Override
    public void connectionClosed() {
        mClosed.countDown();
    }

    @Override
    public void callbackMessageReceiver(String message) {
        mReceived.add(message);
    }

    @Before
    public void connect() throws Exception {
        mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        mClient = new DYTcpClient(this);
        assertTrue(mClient.connect("127.0.0.1", mServer.getLocalPort()));
        // The client's connection waits in the backlog of 1 until it is accepted here, after
        // connect has returned.
        mAccepted = mServer.accept();
    }

    @After
    public void close() throws Exception {
        mAccepted.close();
        mServer.close();
    }

    private void send(String text, int expected) throws Exception {
        OutputStream out = mAccepted.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Polls every 20 ms, at most 100 times (about 2 s), until the expected count is reached.
        // On timeout it returns quietly and leaves the assertion to report.
        for (int i = 0; i < 100 && mReceived.size() < expected; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void messagesSharingAReadArriveOneByOne() throws Exception {
        // Two complete frames and the start of a third arrive in one write; the second write must
        // complete the third.
        send("<DY_MSG_START>one<DY_MSG_END><DY_MSG_START>two<DY_MSG_END><DY_MSG_START>th", 2);
        send("ree<DY_MSG_END>", 3);
        assertEquals("[one, two, three]", mReceived.toString());
    }

    @Test
    public void stopClientClosesTheConnectionWhileTheServerIsSilent() throws Exception {
        mClient.stopClient();
        assertTrue(mClosed.await(5, TimeUnit.SECONDS));
    }
}

package com.weldevex.tcp;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Frames each message between <DY_MSG_START> and <DY_MSG_END>. The listener gets open and close
 * notices plus each completed incoming message with the markers removed.
 */
public class DYTcpClient {
	public DYTcpListenerITF mListener;
	public boolean mConnectionOpened;
	public boolean mRun = false;
	public Socket mSocket;
	public PrintWriter mOutput;
	public BufferedReader mInput;
	public StringBuilder mMsg;

	/**
	 * Constructor of the class. The listener receives the messages
	 * received from the server and the connection status changes.
	 */
	public DYTcpClient(DYTcpListenerITF listener) {
		mListener = listener;
		mConnectionOpened = false;
		mMsg = new StringBuilder();
	}

	/**
	 * Strings with four dot-separated parts are returned unchanged. Anything else is resolved by
	 * DNS, and an unknown host gives null.
	 */
	private String addressToIP(String address) {
		if (!validIP(address)) {
			try {
				address = InetAddress.getByName(address).getHostAddress();
			} catch (UnknownHostException e) {
				address = null;
			}
		}
		return address;
	}

	private void closeSocket() throws IOException {
		mInput.close();
		mSocket.close();
		setConnectionStatusAndReport(false);
	}

	/**
	 * True when an end marker follows a start marker in the buffer.
	 */
	private boolean msgComplete(String msg) {
		int start = msg.indexOf("<DY_MSG_START>");
		return start >= 0 && msg.indexOf("<DY_MSG_END>", start) >= 0;
	}

	private void setConnectionStatusAndReport(boolean connectionOpened) {
		mConnectionOpened = connectionOpened;
		if (mConnectionOpened) {
			mListener.connectionOpened();
		} else {
			mListener.connectionClosed();
		}
	}

	/**
	 * Verify that a string represents a Valid IP.
	 */
	public static boolean validIP(String ip) {
		if (ip == null || ip.isEmpty())
			return false;
		String[] parts = ip.split("\\.");
		return (parts.length == 4);
	}


	/**
	 * Initialize the connection using a socket - then run a thread to start
	 * listening to the server
	 */
	public boolean connect(String ip, int port) {
		boolean ret = false;
		try {
			String host = addressToIP(ip);
			if (host == null) {
				throw new UnknownHostException(ip);
			}
			InetAddress ipAddress = InetAddress.getByName(host);
			// A call while already connected creates no socket and returns false. Any failure,
			// including resolving the address, also returns false.
			if (!mConnectionOpened) {
				mSocket = new Socket(ipAddress, port);
				mOutput = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(mSocket.getOutputStream())), true);
				mInput = new BufferedReader(new InputStreamReader(
						mSocket.getInputStream()));
				DYLogger.d("TCP: Connected to ", ipAddress);
				setConnectionStatusAndReport(true);
				ret = true;
				// Listen to the server's response
				new Thread(new DYRunnable("DYTCPClient") {
					@Override
					public void onRun() {
						startListening();
					}
				}).start();
			}
		} catch (Throwable t) {
			DYLogger.w("socket cant connect", t);
		}

		return ret;
	}

	/**
	 * Send a message to the server
	 */
	public void sendMessage(String theMsg) {
		// Before connecting, or after a stream error, messages are dropped. A null message is
		// ignored.
		if ((mOutput != null) && !mOutput.checkError()) {
			if (theMsg != null) {
				theMsg = "<DY_MSG_START>" + theMsg + "<DY_MSG_END>";
				mOutput.println(theMsg);
				mOutput.flush();
				DYLogger.d("Sent Message: " + theMsg);
			}
		}
	}

	/**
	 * Runs in an alternate thread to the ui thread. Listening for messages
	 * incoming from server
	 */
	public void startListening() {
		// While this is true, the client will keep listening
		mRun = true;
		try {
			// While this is true, the client will keep listening
			while (mRun) {
				// Check if a message was received
				char[] cbuf = new char[128*1024];

				// store the message
				int charsRead = 0;
				// Reads chunks of up to 128K chars into mMsg and delivers each framed message on its
				// own. For example, "<DY_MSG_START>hi" followed by "<DY_MSG_END><DY_MSG_START>yo"
				// delivers "hi" after the second read and keeps "<DY_MSG_START>yo" for the next one.
				while ((charsRead = mInput.read(cbuf)) != -1) {
					String chunk = new String(cbuf, 0, charsRead);
					// Without a listener, received text is discarded rather than buffered.
					if (mListener != null) {
						mMsg.append(chunk);
						String theMsg = mMsg.toString();
						while (msgComplete(theMsg)) {
							int start = theMsg.indexOf("<DY_MSG_START>") + "<DY_MSG_START>".length();
							int end = theMsg.indexOf("<DY_MSG_END>", start);

							mMsg = new StringBuilder(theMsg.substring(end + "<DY_MSG_END>".length()));
							mListener.callbackMessageReceiver(theMsg.substring(start, end));
							theMsg = mMsg.toString();
						}
					}
				}
				// End of stream: the server closed the connection
				mRun = false;
			}

		} catch (Throwable t) {
			DYLogger.w("Error: ", t);
		} finally {
			// Close internal resources
			mOutput.flush();
			mOutput.close();
			try {
				closeSocket();
			} catch (Throwable t) {
				DYLogger.w("Can't close socket: ", t);
			}
			DYLogger.d("Socket Closed");
		}
	}

	public void stopClient() {
		DYLogger.d("Client stopped!");
		mRun = false;
		// Closing the socket ends a read that is blocked waiting for the server.
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			DYLogger.w("Can't close socket: ", e);
		}
	}
}

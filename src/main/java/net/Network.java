package net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * A thread that carries out the pending send every 100 ms, connecting first if needed.
 */
public final class Network extends Thread {

	/** Logging option. */
	private static boolean verbose = false;
	/** State of connection. */
	private boolean connected = false;

	/** Socket connection. */
	private SocketConnection socket;
	/** Data input stream. */
	private DataInputStream is;
	/** Data output stream. */
	private DataOutputStream os;
	/** Input stream reader. */
	private Receiver receiver;
	/** Output stream sender. */
	private Sender sender;
	/** Sign of started processing. */
	private boolean running;
	/** Pending send. */
	private volatile boolean sendPending;
	/** Pending message. */
	private String pendingText;
	/** Pending opcode. */
	private byte pendingType;
	/** Random set of servers. */
	private Random random = new Random();

	/** Constructor. */
	public Network() {
		// The thread starts in the constructor, so sends are picked up as soon as the object
		// exists.
		this.start();
	}

	/** Try to get connection.
	 * @return <code>true</code> if connection made or already exists. */
	public final boolean connect() {
		String host = null;
		boolean connected = false;
		int tries = 0;
		int port = 0;

		while (!connected && tries < 10) {
			// port
			port = (random.nextInt() & 0xffffff) % 5;
			port += 47584;
			host = Config.serverAddress;
			// connect
			connected = connectTo(host, port);
			tries++;
			if (connected) {
				net.Network.sleep(200);
			}
			// The field is checked again after the 200 ms pause. A reader or writer failure in
			// that time calls disconnect, which clears it, and the loop then tries another port,
			// up to 10 tries.
			if (!this.connected) {
				connected = false;
			}
		}
		return connected;
	}

  /** Connect to server.
   * @param host - server address.
   * @param port - what storage port to use.
   * @return <code>true</code> if connection made or already exists. */
  private boolean connectTo(final String host, final int port) {
    // connect
    try {
      // An existing session is closed before a new one is opened.
      if (this.connected) {
        disconnect();
      }
      String logStr = "Network.connect: address:" + host + " port:" + port;
      Network.log(logStr);

      if (port == 0) {
        socket = (SocketConnection)
            Connector.open("socket://" + host + ":" + port);
      } else {
        // The third argument asks for timeout exceptions on this connection.
        socket = (SocketConnection)
            Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
      }

      logStr = new StringBuffer().append("Network.KEEPALIVE:").append(socket.getSocketOption(SocketConnection.KEEPALIVE))
          .append(", DELAY:").append(socket.getSocketOption(SocketConnection.DELAY))
          .append(", RCVBUF:").append(socket.getSocketOption(SocketConnection.RCVBUF))
          .append(", SNDBUF:").append(socket.getSocketOption(SocketConnection.SNDBUF))
          .toString();
      Network.log(logStr);

      is = socket.openDataInputStream();
      os = socket.openDataOutputStream();

      // start data stream readers
      receiver = new Receiver(this);
      receiver.startReceive(is);
      sender = new Sender(this);
      sender.startSending(os);

      // Set only after both threads are running; receive() and getReceivedLength() depend on it.
      this.connected = true;

      logStr = "Network.connect: TCP/IP Session established";
      Network.log(logStr);

      return true;
    // catch *all* exceptions
    } catch (ConnectionNotFoundException e) {
      Network.log("Server not respond! exception: " + e);
      this.connected = false;
    } catch (Exception e) {
      Network.log("Network.connect() exception: " + e);
      this.connected = false;
      try {
        socket.close();
      } catch (Exception ee) {
      }
    }
    return false;
  }

  /** Close connection. */
	public final void disconnect() {
		String logStr;

		if (!connected) {
			return;
		}

		try {
			// writer and main thread
			this.connected = false;
			sender.stopSending();
			receiver.stopReceive();

			// sleep for fixed time to collect all threads
			net.Network.sleep(100);

			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ee) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ee) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
				logStr = "Socket closed";
			} catch (Exception e) {
				logStr = "Network.disconnect: socket.close: ";
			}
		} catch (Exception e) {
			Network.log("Network.disconnect exception " + e);
			return;
		}

		logStr = "Disconnected";
	}

	/** Override process method.
	 */
	public final void run() {

		running = true;
		while (running) {
			net.Network.sleep(100);

			try {
				// any send pending
				if (sendPending) {
					if (!connected) {
						connect();
					}
					// Only one send is held at a time. A later send() waits until this loop has
					// taken it.
					final String text = this.pendingText;
					final byte type = this.pendingType;
					Network.log("sendPacket, type:" + type);
					// If connecting failed, the message is dropped here and not retried.
					if (connected) {
						sender.enqueue(text, type);
					}
					// send done
					sendPending = false;
				}
			} catch (Exception e) {
				// we have got an error, pending fails
				sendPending = false;
			}
		}
	}

	/** Log a message (does nothing).
	 * @param msg - message to log. */
	public static void log(final String msg) {
	}

	/** Overriden sleep.
	 * @param ms - to sleep, in ms. */
	public static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
			Thread.yield();
		} catch (InterruptedException e) {
			// An interrupt only ends this sleep early; it is not passed on.
			e.printStackTrace();
		}
	}

	/** Convert string to array of bytes.
	 * @param s - string to convert.
	 * @return byte array with string's letters. */
	public static byte[] toBytes(final String s) {
		// A null string gives an empty array. Each char keeps only its low 8 bits, so 0x141
		// becomes 0x41.
		final int len = s == null ? 0 : s.length();
		final byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) s.charAt(i);
		}
		return data;
	}

	/** Send packet.
	 * @param text - packet text.
	 * @param opCode - packet opcode.  */
	public final synchronized void send(final String text, final byte opCode) {
		while (sendPending) {
			net.Network.sleep(10);
		}
		// try to create socket, than send packet
		this.pendingText = text;
		this.pendingType = opCode;
		sendPending = true;
	}

	/** Receive packet. */
	public final byte[] receive() {
		byte[] b;
		if (!connected) {
			return null;
		}
		// get message
		b = receiver.takeMessage();
		return b;
	}

	/** Received data length (without header). */
	public final int getReceivedLength() {
		if (!connected) {
			return 0;
		}
		return receiver.getBytesRead();
	}
}

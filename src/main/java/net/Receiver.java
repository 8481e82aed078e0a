package net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads framed messages on its own thread: an id byte, a 2-byte unsigned length, then the body.
 * Bodies are queued for takeMessage in arrival order.
 */
public final class Receiver extends Thread {

	/** Link to network. */
	private Network network;
	/** Data input stream. */
	private DataInputStream is;
	/** Sign of started receiving. */
	private volatile boolean running;
	/** Errors counter. */
	private int errorCount;
	/** Blocks queue. */
	private Vector queue;
	/** Number of bytes read of the last message. */
	private int bytesRead;

	/** Constructor. 
	 * @param network - link to network. */
	public Receiver(final Network network) {
		this.network = network;
		queue = new Vector();
	}

	/** Start receiving procedure.
	 * @param is - data input stream. */
	public final void startReceive(final DataInputStream is) {
		this.is = is;
		this.start();
		Network.log("Receiver: startReceive ************************************ ");
	}

	/** Stop receiving procedure. */
	public final void stopReceive() {
		running = false;
	}

	/** This method is implemented to comply requirements of Thread class. */
	public final void run() {
		running = true;
		byte id;
		while (running) {
			try {
				// wait for incoming data
				while (is != null && is.available() == 0 && running) {
					// Polls every 50 ms instead of blocking in a read, so a stopReceive call is
					// noticed while no data arrives.
					net.Network.sleep(50);
				}

				// stopped
				if (!running || is == null) {
					return;
				}

				long t;
				t = System.currentTimeMillis();

				// read message id
				id = is.readByte();

				// receive 2-bytes of length of data
				int len = is.readShort() & 0xffff;

				// The length is unsigned (0..65535). A zero length reads no body and queues an
				// empty block.
				byte[] body = new byte[len];
				// read all bytes of the message
				int count = readBytes(is, body, 0, len);
				// short message received
				if (len != count) {
					Network.log("Error received len, id:" + id + "(" + (id & 0xff)
							+ "), len:" + len + " != count:" + count);
					continue;
				}
				// end of stream reached
				if (count == -1) {
					Network.log("Error received, id:" + id + "(" + (id & 0xff) + "), len:" + len);
					continue;
				}

				// measure receive time
				t = System.currentTimeMillis() - t;
				Network.log("Receiver: get message, len:" + len + ", time:" + t);
				Thread.yield();

				// save new received block
				queue.addElement(body);

				// sleep, if needed
				if (running) {
					Network.sleep(10);
				}
				Network.log("Receiver: count:" + Thread.activeCount());
			} catch (Exception e) {
				// Each exception, end of stream inside readByte included, is counted, and reading
				// goes on after a pause while running; more than three disconnect.
				errorCount++;
				if (running) {
					net.Network.sleep(2000);
				}
				// have too many errors?
				if (errorCount > 3) {
					Network.log("Receiver: too many errors, disconnecting");
					Network.log("Server disconnected");
					network.disconnect();
				}
			}
		}
	}

	/** Take message from queue.
	 * @return next stored block.  */
	public final byte[] takeMessage() {
		if (queue == null || queue.isEmpty()) {
			return null;
		}
		// get first block
		Object res = queue.firstElement();
		// Removes the block just taken from the front, so blocks leave in the order they were
		// received. An empty queue gives null.
		queue.removeElement(res);
		// return it
		return (byte[]) res;
	}

	/** Read a message body into the buffer. */
	private int readBytes(final DataInputStream in, final byte[] b, final int off, final int len)
			throws IOException {
		int c;

		if (len < 0 || len > b.length) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		// The first byte is read on its own so that end of stream before any body byte is reported
		// as -1.
		if ((c = in.read()) == -1) {
			return -1;
		}
		b[0] = (byte) c;

		int i = 1;
		try {
			for (; i < len; i++) {
				// bytesRead holds the last index written, so after a 100-byte body it is 99.
				if ((c = in.read()) == -1) {
					break;
				}
				b[off + i] = (byte) c;
				// save in variable bytesRead
				bytesRead = i;
			}
		} catch (IOException ee) {
		}
		// If end of stream or an IOException stops the loop, this returns the count stored so far
		// and the caller sees a short message.
		return i;
	}

	/** Get readed length of last message.
	 * @return length of last message reading.  */
	public final int getBytesRead() {
		return bytesRead;
	}
}

package net;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Writes queued texts as frames on its own thread, one frame every 100 ms at most.
 */
public final class Sender extends Thread {

	/** Link to network. */
	private Network network;
	/** Blocks queue. */
	private Vector texts;
	/** Types queue. */
	private Vector types;
	/** Data output  stream. */
	private DataOutputStream os;
	/** Sign of started sending. */
	private volatile boolean running;
	/** Errors counter. */
	private int errorCount;

	/** Constructor.
	 * @param network - link to network. */
	public Sender(final Network network) {
		this.network = network;
		texts = new Vector();
		types = new Vector();
		errorCount = 0;
	}

	/** Setup output stream and start.
	 * @param os - data output stream.
	 */
	public final void startSending(final DataOutputStream os) {
		this.os = os;
		start();
	}

	/** Stop sending procedure. */
	public final void stopSending() {
		running = false;
	}

	/** Send data.
	 * @param text - data string.
	 * @param opCode - data type.  */
	public final void enqueue(final String text, final byte opCode) {
		// texts and types are parallel queues. They are always added to and removed from together
		// so that index 0 of each belongs to the same message. The type goes in first, so a text
		// that the sending thread sees always has its type.
		types.addElement(new Byte(opCode));
		texts.addElement(text);
	}

	/** This method is implemented to comply requirements of Thread class.  */
	public final void run() {
		running = true;

		while (running) {
			// any messages in a queue?
			if (texts.isEmpty()) {
				net.Network.sleep(50);
				continue;
			}

			// stopped meanwhile?
			if (!running) {
				break;
			}

			try {
				// get first data
				String text = (String) texts.firstElement();
				Object type = types.firstElement();

				// data writing
				// An empty text is sent with opcode 0. For "hi" the frame is: opcode, 4, 2, 'h',
				// 'i'.
				os.writeByte(text.length() == 0 ? 0 : ((Byte) type).byteValue());
				os.writeShort((short) (2 + text.length()));
				os.writeShort((short) text.length());
				os.write(Network.toBytes(text));
				// command flush to send all (possibly buffered) data
				os.flush();
				// remove sent blocks from queue
				texts.removeElement(text);
				types.removeElement(type);

			} catch (Exception ee) {
				errorCount++;
				// increase errors counter & disconnect if needed
				if (errorCount > 3) {
					Network.log("Sender: too many errors, disconnecting, " + ee);
					network.disconnect();
					return;
				}
			}

			// sleep, if needed
			net.Network.sleep(100);
		}
	}
}

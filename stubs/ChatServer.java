// Stand-in for the game's server, not the real one: a chat relay on this machine for the game's
// socket client (net.Network). Run: java stubs/ChatServer.java
// It listens on localhost ports 47584-47588 and reads frames (opcode byte, 2-byte length, body).
// Every frame whose opcode is not 1 goes to every connected client, the sender included; opcode 1
// (a ping) is printed and not relayed. One line is printed per frame.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ChatServer {

	private static final List<DataOutputStream> clients = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (int port = 47584; port <= 47588; port++) {
			ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			new Thread(() -> accept(server)).start();
		}
		System.out.println("ChatServer: listening on localhost ports 47584-47588");
	}

	private static void accept(ServerSocket server) {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			System.out.println("ChatServer: " + e);
		}
	}

	private static void serve(Socket socket) {
		String who = "client " + socket.getPort();
		DataOutputStream out = null;
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			out = new DataOutputStream(socket.getOutputStream());
			synchronized (clients) {
				clients.add(out);
			}
			System.out.println("ChatServer: " + who + " connected");
			while (true) {
				int opcode = in.readUnsignedByte();
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				// The body is the text's 2-byte length and the text.
				String text = body.length < 2 ? "" : new String(body, 2, body.length - 2, StandardCharsets.ISO_8859_1);
				System.out.println("ChatServer: " + who + (opcode == 1 ? " ping " : " frame opcode " + opcode + " ") + "\"" + text + "\"");
				if (opcode == 1) {
					continue;
				}
				synchronized (clients) {
					for (DataOutputStream client : clients) {
						try {
							client.writeByte(opcode);
							client.writeShort(body.length);
							client.write(body);
							client.flush();
						} catch (IOException e) {
							// That client is gone; its own thread removes it.
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("ChatServer: " + who + " left");
		} finally {
			synchronized (clients) {
				clients.remove(out);
			}
		}
	}
}

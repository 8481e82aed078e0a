package net;

/**
 * Where the game server runs.
 */
public final class Config {

	/** The game server's host: this machine, where the stand-in server (stubs/ChatServer.java) listens. */
	public static String serverAddress = "localhost";
}

/*
 * Holds one TCP connection to a host and port given at construction. start opens the socket once
 * and hands it to a background task, send writes a line over it, and stop closes it and clears the
 * flag so start can open a new one.
 */
package comms;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A simple socket client that connects to a server and sends text lines to it.
 */
public class Client {


	private boolean isRunning;
	private String serverAddress;
	private int serverPort;

	private Socket socket;
	
	public Client(String server, int port) {
		this.serverAddress = server;
		this.serverPort = port;
	}
	
	public void start() throws IOException {
		if (!isRunning) {
			socket = new Socket(serverAddress, serverPort);
			isRunning = true;

			ExecutorService pool = Executors.newFixedThreadPool(20);
			pool.execute(new BackgroundClient(socket));
			// shutdown lets the task already submitted run but accepts no further tasks.
			pool.shutdown();
		}
	}
	
	public void send(String message) throws IOException {
		if (socket != null) {
			// A new autoflushing writer is made on each call, so println pushes every message out
			// at once; before the first start the socket is null and nothing is sent.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(message);
		}
	}
	
	public void stop() {
		if (isRunning) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			isRunning = false;
		}	
	}
	
	public boolean isRunning () {
		return isRunning;
	}
	
	/**
	 * Background task bound to the client socket; currently does nothing.
	 */
	private static class BackgroundClient implements Runnable {
		private Socket socket;

		BackgroundClient(Socket socket) {
			this.socket = socket;
		}

		public void run() {
		}
	}

}

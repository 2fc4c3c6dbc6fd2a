/*
 * Checks three things about comms.Client against loopback servers: lines sent after start arrive
 * in send order and the stream then ends; a second client on another port gets only its own line;
 * and every thread started from start ends after stop.
 */
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import comms.Client;

public class ClientTest {

	@Test
	void linesSentAfterStartArriveInOrder() throws Exception {
		// Port 0 lets the system choose free ports, and the backlog of one holds the client's
		// connection until accept is called.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Client client = new Client("127.0.0.1", server.getLocalPort());
			Client otherClient = new Client("127.0.0.1", other.getLocalPort());
			// started in a group of its own, whose threads must all end so that a program using the client can exit
			ThreadGroup group = new ThreadGroup("client");
			// Threads inherit their creator's group, so any thread that start spawns is counted by
			// the final activeCount check.
			Thread starter = new Thread(group, () -> assertDoesNotThrow(client::start));
			starter.start();
			starter.join();
			otherClient.start();
			client.send("first");
			client.send("second");
			otherClient.send("other");
			client.stop();
			// Accepting after stop still works because the connection waits in the backlog, and a
			// null readLine shows that the client closed its end.
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				assertEquals("first", in.readLine());
				assertEquals("second", in.readLine());
				assertNull(in.readLine());
			}
			try (Socket socket = other.accept()) {
				assertEquals("other", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
			}
			otherClient.stop();
			// Polls up to 50 times at 100 ms each, about five seconds, for the group's threads to
			// finish.
			for (int waited = 0; group.activeCount() > 0 && waited < 50; waited++) {
				Thread.sleep(100);
			}
			assertEquals(0, group.activeCount());
		}
	}
}

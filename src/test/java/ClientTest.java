import static org.junit.jupiter.api.Assertions.assertEquals;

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
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Client client = new Client("127.0.0.1", server.getLocalPort());
			client.start();
			client.send("first");
			client.send("second");
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				assertEquals("first", in.readLine());
				assertEquals("second", in.readLine());
			}
			client.stop();
		}
	}
}

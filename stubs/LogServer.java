/*
 * Stand-in for the log server that http.WebLogger posts to (http://127.0.0.1:3700/log/),
 * a separate server that is not part of this code. It listens on 127.0.0.1, port 3700
 * unless a port is given as its argument, answers each POST to /log/ with 200 and prints
 * each body it receives on a line of its own.
 *
 * Start it with: java stubs/LogServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class LogServer {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 3700, System.out::println);
	}

	public static HttpServer start(int port, Consumer<String> receiver) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/log/", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) {
				receiver.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, -1);
			}
			else {
				exchange.sendResponseHeaders(405, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}

// Stand-in for the game's own server, which can't be had: it takes crash reports and serves update files.
// Run: java stubs/server/GameServer.java PORT FOLDER
// A POST's multipart field "bug" is printed in full, and the reply says which report number it was;
// a GET serves the named file from FOLDER.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {

	private static final AtomicInteger reports = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args.length > 1 ? args[1] : ".");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if ("POST".equals(exchange.getRequestMethod())) {
					report(exchange);
				} else {
					serve(exchange, folder);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("GameServer on http://127.0.0.1:" + port + "/ serving " + folder.toAbsolutePath());
	}

	private static void report(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String bug = type == null || !type.contains("boundary=") ? null
				: field(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), "bug");
		if (bug == null) {
			reply(exchange, 400, "no bug field".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int number = reports.incrementAndGet();
		System.out.println("report " + number + ": " + bug);
		reply(exchange, 200, ("report " + number).getBytes(StandardCharsets.UTF_8));
	}

	/** The value of the multipart field with that name, or null. */
	private static String field(String body, String boundary, String name) {
		for (String part : body.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head >= 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
				String value = part.substring(head + 4);
				return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
			}
		}
		return null;
	}

	private static void serve(HttpExchange exchange, Path folder) throws IOException {
		String name = exchange.getRequestURI().getPath();
		Path file = folder.resolve(name.substring(name.lastIndexOf('/') + 1));
		if (!Files.isRegularFile(file)) {
			reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		System.out.println("serving " + file);
		reply(exchange, 200, Files.readAllBytes(file));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

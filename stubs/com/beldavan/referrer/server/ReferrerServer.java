// Stand-in for the server that receives the install referrer, which can't be had here: it answers
// each POST with 200, and keeps and prints each form body it receives.
// Runs by itself with: java stubs/com/beldavan/referrer/server/ReferrerServer.java [port]
package com.beldavan.referrer.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReferrerServer {
	public final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
	private final HttpServer server;

	public ReferrerServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			boolean post = "POST".equals(exchange.getRequestMethod());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(post ? 200 : 405, -1);
			exchange.close();
			// Kept only once answered, so a caller that stops the server on it cuts no reply short.
			if (post) {
				bodies.add(body);
				System.out.println("ReferrerServer received: " + body);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		new ReferrerServer(port);
		System.out.println("ReferrerServer listening on http://localhost:" + port + "/");
	}
}

package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.core.context.ServletInitApplication;
import de.bwaldvogel.mongo.MongoServer;
import mqbrokers.LoopbackBrokers;
import mongostandin.MongoStandIn;

/**
 * Starts the real program once per test run, from its main class on a random port, against an
 * in-process MongoDB stand-in. It starts on a thread of its own, as from a command line (Spring's
 * ApplicationHome gives no home when JUnit is on the starting thread's stack).
 */
public abstract class PlatformTestBase {
	static final HttpClient HTTP = HttpClient.newHttpClient();
	static int port;
	static String adminToken;

	@BeforeAll
	static synchronized void startPlatform() throws Exception {
		if (port != 0) {
			return;
		}
		MongoServer mongo = MongoStandIn.start(0);
		AtomicReference<ServletWebServerApplicationContext> context = new AtomicReference<>();
		// a free port named up front, as the platform builds its own address from server.port
		int serverPort = LoopbackBrokers.freePort();
		Thread starter = new Thread(() -> context.set((ServletWebServerApplicationContext) SpringApplication.run(
				SpringbootApplication.class, "--server.port=" + serverPort,
				"--spring.data.mongodb.uri=mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort())));
		starter.start();
		starter.join();
		port = context.get().getWebServer().getPort();
		assertTrue(ServletInitApplication.getInitSuccessFlag(), "platform init failed");
	}

	static HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			b.header("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
		}
		if (token != null) {
			b.header("identitytoken", token);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Sends the request as it is, with the given header name and value pairs. */
	static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			b.headers(headers);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Starts an HTTP server on a free loopback port that hands every path to the handler. */
	static HttpServer loopbackServer(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** Answers 200 with the body and ends the exchange. */
	static void answer(HttpExchange ex, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static String adminToken() throws Exception {
		if (adminToken == null) {
			HttpResponse<String> r = call("POST", "/rest/base/login", "userId=admin&password=admin", null);
			adminToken = Document.parse(r.body()).getString("identitytoken");
		}
		return adminToken;
	}
}

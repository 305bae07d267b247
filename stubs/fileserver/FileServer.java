/*
 * Stand-in for the app's download and media servers (downloads.example, sessions.example,
 * media.example), which can't be reached here: a small HTTP server on this machine that serves the
 * files under FOLDER/HOST/PATH, with Content-Length, and 404 for what is absent. The app keeps its
 * URLs: the JVM's http.proxyHost and http.proxyPort point them at this server, which then gets each
 * request with its absolute URL.
 *
 * Start: java -cp target/classes fileserver.FileServer FOLDER [PORT]
 */
package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer {
	private final HttpServer server;
	private final File folder;

	/** Starts serving folder on the loopback address; port 0 takes a free one. */
	public FileServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points this JVM's HTTP requests at the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		// Through a proxy the request names the host; asked directly, the Host header does.
		String host = uri.getHost() != null ? uri.getHost()
				: exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		File file = new File(new File(folder, host), uri.getPath());
		byte[] body;
		int status;
		if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			status = 200;
		} else {
			body = ("Not found: " + uri).getBytes(StandardCharsets.UTF_8);
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		FileServer server = new FileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on " + server.getPort()
				+ "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
	}
}

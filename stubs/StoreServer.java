/*
 * Stand-in for the extension store: serves the files of a folder over plain HTTP, laid out as
 * <version>/<name>/<name>-<version>.zip. It holds nothing of its own.
 *
 * java stubs/StoreServer.java STORE_DIR PORT
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StoreServer {

	private final Path root;
	private HttpServer server;

	public StoreServer(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Listening on port " + new StoreServer(Paths.get(args[0])).start(Integer.parseInt(args[1])));
	}

	/** Starts serving, and gives the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			ex.sendResponseHeaders(200, Files.size(file));
			Files.copy(file, ex.getResponseBody());
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		ex.close();
	}
}

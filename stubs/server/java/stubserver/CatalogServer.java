/*
 * Stand-in for the outside OPDS catalogs, used in tests and the start command: serves the feeds,
 * book files and cover images under stubs/server/data/opds/ on 127.0.0.1.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * GET /opds/PATH serves data/opds/PATH. Feeds (.xml) get {{BASE}} replaced by the base URL, so all
 * their links are absolute, as the app's Atom parser needs. Anything else gives 404.
 */
public final class CatalogServer extends StubHttpServer {

	static final String PREFIX = "/opds/";
	static final String BASE_PLACEHOLDER = "{{BASE}}";

	private final Path root;

	/** Serves from the data folder named by the system property stubserver.data, else stubs/server/data. */
	public CatalogServer(int port) throws IOException {
		this(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
	}

	public CatalogServer(int port, Path dataDir) throws IOException {
		this.root = dataDir.resolve("opds").toAbsolutePath().normalize();
		if (!Files.isDirectory(root)) {
			throw new IOException("No catalog data in " + root);
		}
		listen(port);
	}

	/** The navigation feed that a catalog entry in the app points at. */
	public String getCatalogUrl() {
		return getBaseUrl() + PREFIX + "root.xml";
	}

	@Override
	protected void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!exchange.getRequestMethod().equals("GET") || path == null || !path.startsWith(PREFIX)) {
			sendNotFound(exchange);
			return;
		}
		Path file = root.resolve(path.substring(PREFIX.length())).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			sendNotFound(exchange);
			return;
		}
		String type = contentType(file.getFileName().toString());
		if (type == null) {
			sendNotFound(exchange);
			return;
		}
		byte[] body = Files.readAllBytes(file);
		if (type.startsWith("application/atom+xml")) {
			body = new String(body, StandardCharsets.UTF_8).replace(BASE_PLACEHOLDER, getBaseUrl()).getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, type, body);
	}

	/** Content type by file extension; null for files that are not served. */
	private static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "application/atom+xml;profile=opds-catalog;charset=utf-8";
		} else if (name.endsWith(".epub")) {
			return "application/epub+zip";
		} else if (name.endsWith(".pdf")) {
			return "application/pdf";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return null;
	}
}

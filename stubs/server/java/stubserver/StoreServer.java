/*
 * Stand-in for the outside store service, used in tests and the start command: sign-in and device
 * unregister, billing (the buy list, always unpaid), the licence side (purchased-book download,
 * always refused), reading-status sync, and the web store page, on 127.0.0.1.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers in the formats the app's store parsers read (root element, code and desc, no whitespace
 * inside values). The app encrypts ids and passwords; they are kept and compared here as the
 * opaque strings they arrive as.
 *
 * POST /storeapi/index.asp   store API, by the form field url_gubun
 * ANY  /service/index.asp    purchased-book download (licence side): 403
 * ANY  /                     web store page
 */
public final class StoreServer extends StubHttpServer {

	static final String API_PATH = "/storeapi/index.asp";
	static final String SERVICE_PATH = "/service/index.asp";
	static final String WEB_STORE_PATH = "/";

	private static final String XML_TYPE = "text/xml; charset=utf-8";

	/**
	 * The &lt;book&gt; rows that the buy list (200) returns. Empty, so billing answers unpaid; only
	 * tests may add rows.
	 */
	final List<String> paidBooks = new CopyOnWriteArrayList<>();

	/** Sync records as written by 410: user id, then book id, then record key. */
	private final Map<String, Map<String, LinkedHashMap<String, SyncEntry>>> syncs = new LinkedHashMap<>();

	/** One sync record; every value is kept as sent. */
	private record SyncEntry(String bookId, String createDt, String sourceDt, String kind, String gubn, List<String> data) {
	}

	public StoreServer(int port) throws IOException {
		listen(port);
	}

	@Override
	protected void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(API_PATH) && exchange.getRequestMethod().equals("POST")) {
			serveApi(exchange, readForm(exchange));
		} else if (path.equals(SERVICE_PATH)) {
			exchange.getRequestBody().readAllBytes();
			refuseLicence(exchange);
		} else if (path.equals(WEB_STORE_PATH)) {
			serveWebStore(exchange);
		} else {
			sendNotFound(exchange);
		}
	}

	private void serveApi(HttpExchange exchange, Map<String, String> form) throws IOException {
		String gubun = value(form, "url_gubun");
		String id = value(form, "id");
		switch (gubun) {
		case "100":
			// sign-in: an id and a password that are given are accepted
			if (id.isEmpty() || value(form, "pwd").isEmpty()) {
				sendXml(exchange, result("auth_result", "N", "Enter your id and password."));
			} else {
				sendXml(exchange, result("auth_result", "Y", ""));
			}
			break;
		case "700":
			if (id.isEmpty() || value(form, "pwd").isEmpty()) {
				sendXml(exchange, result("result", "N", "Enter your id and password."));
			} else {
				sendXml(exchange, result("result", "Y", "This device is unregistered."));
			}
			break;
		case "200":
			sendXml(exchange, buyList(id));
			break;
		case "300":
			refuseLicence(exchange);
			break;
		case "410":
			sendXml(exchange, writeSyncs(id, value(form, "request_sync_write")));
			break;
		case "500":
			sendXml(exchange, readSyncs(id, value(form, "book_id"), false));
			break;
		case "510":
			sendXml(exchange, readSyncs(id, "", true));
			break;
		default:
			sendXml(exchange, result("result", "N", "Unknown request."));
		}
	}

	/** Billing: code Y with the paid rows, none by default (unpaid). */
	private String buyList(String id) {
		if (id.isEmpty()) {
			return result("result", "N", "Sign in first.");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<result><code>Y</code><desc></desc><books>");
		for (String row : paidBooks) {
			sb.append(row);
		}
		sb.append("</books></result>");
		return xml(sb.toString());
	}

	/** Stores each sync element of the booksyncs document under the user and its book id. */
	private String writeSyncs(String id, String syncXml) {
		if (id.isEmpty()) {
			return result("booksyncsres", "N", "Sign in first.", "resultcode", "resultdesc");
		}
		List<SyncEntry> entries = new ArrayList<>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(syncXml.getBytes(StandardCharsets.UTF_8)));
			NodeList nodes = doc.getElementsByTagName("sync");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element sync = (Element) nodes.item(i);
				List<String> data = new ArrayList<>();
				NodeList datas = sync.getElementsByTagName("data");
				for (int n = 0; n < 10; n++) {
					data.add(n < datas.getLength() ? datas.item(n).getTextContent() : "");
				}
				entries.add(new SyncEntry(text(sync, "bookid"), text(sync, "createdt"), text(sync, "sourcedt"),
						text(sync, "kind"), text(sync, "gubn"), data));
			}
		} catch (Exception e) {
			return result("booksyncsres", "N", "Unreadable sync data.", "resultcode", "resultdesc");
		}
		synchronized (syncs) {
			for (SyncEntry entry : entries) {
				LinkedHashMap<String, SyncEntry> records = syncs.computeIfAbsent(id, k -> new LinkedHashMap<>())
						.computeIfAbsent(entry.bookId(), k -> new LinkedHashMap<>());
				// a record written again replaces the earlier one and moves to the end
				String key = entry.kind() + "\n" + entry.createDt() + "\n" + entry.sourceDt();
				records.remove(key);
				records.put(key, entry);
			}
		}
		return result("booksyncsres", "Y", "", "resultcode", "resultdesc");
	}

	/** The user's records for one book (500) or for all books (510), in write order. */
	private String readSyncs(String id, String bookId, boolean allBooks) {
		if (id.isEmpty()) {
			return result("result", "N", "Sign in first.");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<result><code>Y</code><desc></desc><syncs>");
		synchronized (syncs) {
			Map<String, LinkedHashMap<String, SyncEntry>> books = syncs.getOrDefault(id, Map.of());
			for (Map.Entry<String, LinkedHashMap<String, SyncEntry>> book : books.entrySet()) {
				if (!allBooks && !book.getKey().equals(bookId)) {
					continue;
				}
				for (SyncEntry e : book.getValue().values()) {
					sb.append("<sync><key_info><bookid>").append(cdata(e.bookId())).append("</bookid>");
					sb.append("<createdt>").append(cdata(e.createDt())).append("</createdt>");
					sb.append("<sourcedt>").append(cdata(e.sourceDt())).append("</sourcedt>");
					sb.append("<kind>").append(cdata(e.kind())).append("</kind>");
					sb.append("<gubn>").append(cdata(e.gubn())).append("</gubn></key_info><datas>");
					for (String d : e.data()) {
						sb.append("<data>").append(cdata(d)).append("</data>");
					}
					sb.append("</datas></sync>");
				}
			}
		}
		sb.append("</syncs></result>");
		return xml(sb.toString());
	}

	/** Licence side: every purchased-book download is refused, with no body. */
	private static void refuseLicence(HttpExchange exchange) throws IOException {
		send(exchange, 403, null, new byte[0]);
	}

	/** A plain page: it shows whether an id came with the form and offers nothing to buy. */
	private static void serveWebStore(HttpExchange exchange) throws IOException {
		Map<String, String> form = exchange.getRequestMethod().equals("POST") ? readForm(exchange) : Map.of();
		String who = value(form, "id").isEmpty() ? "You are not signed in." : "You are signed in.";
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Book store</title></head>\n"
				+ "<body><h1>Book store</h1>\n<p>" + who + "</p>\n"
				+ "<p>This is a stand-in of the web store. No books are for sale here.</p>\n</body></html>\n";
		send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendXml(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, XML_TYPE, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String result(String root, String code, String desc) {
		return result(root, code, desc, "code", "desc");
	}

	private static String result(String root, String code, String desc, String codeName, String descName) {
		return xml("<" + root + "><" + codeName + ">" + code + "</" + codeName + "><" + descName + ">"
				+ escape(desc) + "</" + descName + "></" + root + ">");
	}

	private static String xml(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body;
	}

	private static String value(Map<String, String> form, String name) {
		String v = form.get(name);
		return v == null ? "" : v;
	}

	private static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Empty stays empty, so the app reads ""; "]]>" is split across two sections. */
	private static String cdata(String s) {
		return s.isEmpty() ? "" : "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}

package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.Store.Note;
import stubserver.Store.Travel;

/**
 * Stand-in for the app's own web server (www.travelapp.example and image.travelapp.example, which the project's hosts
 * file maps to 127.0.0.1): the JSON API on every path under /v1/ (query, form and multipart parameters,
 * any method), the static pages (version file, about, QQ group, news, APK download, travel page) and the images
 * (uploaded note photos in every size, share posters, a plain placeholder for everything else). Data is kept in memory
 * ({@link Store}); what the app cannot create comes from seed.json. Listens on 127.0.0.1 port 80.
 */
public final class TravelServer {

	private static HttpServer server;
	private static volatile Store store;
	private static final Map<Integer, byte[]> placeholders = new HashMap<>();

	private TravelServer() {
	}

	/** starts the server once per JVM, with fresh data */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		reset();
		try {
			HttpServer s = null;
			// another build's server on this machine: wait up to 2 minutes for the port
			for (int k = 0; s == null; k++) {
				try {
					s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
				} catch (BindException e) {
					if (k == 120) {
						throw e;
					}
					Thread.sleep(1000);
				}
			}
			s.createContext("/", TravelServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "travel-server");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so that its dispatcher thread (which inherits that) does not keep the JVM alive
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("travel server: " + e, e);
		}
	}

	/** drops everything the app posted and reloads the seed */
	@SuppressWarnings("unchecked")
	public static void reset() {
		try (InputStream in = TravelServer.class.getResourceAsStream("/seed.json")) {
			Store st = new Store(new ObjectMapper().readValue(in, Map.class));
			Api.seedNotices(st);
			store = st;
		} catch (Exception e) {
			throw new IllegalStateException("seed.json: " + e, e);
		}
	}

	/** the data the server holds; lock it (synchronized) while reading it during requests */
	public static Store store() {
		return store;
	}

	/** the query and form parameters of the last request to path (e.g. "/v1/noteSave"), or null */
	public static Map<String, String> lastForm(String path) {
		synchronized (store) {
			return store.lastForms.get(path);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			Store st = store;
			synchronized (st) {
				st.lastForms.put(path, p);
				if (path.startsWith("/v1/")) {
					Map<String, Object> r = new Api(st, p, files.get("image")).call(path.substring(4));
					send(ex, r == null ? 404 : 200, "application/json; charset=UTF-8", r == null ? new byte[0] : Api.json(r));
				} else {
					page(ex, st, path, p);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void page(HttpExchange ex, Store st, String path, Map<String, String> p) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> version = (Map<String, Object>) st.seed.get("version"), pages = (Map<String, Object>) st.seed.get("pages");
		Matcher m;
		if (path.equals("/android_version.html")) {
			send(ex, 200, "application/json; charset=UTF-8", Api.json(version));
		} else if (pages.containsKey(path)) {
			html(ex, (String) pages.get(path));
		} else if ((m = Pattern.compile("/news/(\\d+)").matcher(path)).matches() && st.find("news", Integer.parseInt(m.group(1))) != null) {
			Map<String, Object> news = st.find("news", Integer.parseInt(m.group(1)));
			html(ex, "<html><head><meta charset=\"utf-8\"><title>" + news.get("title") + "</title></head><body>" + news.get("html") + "</body></html>");
		} else if ((m = Pattern.compile("/downloads/com\\.telmefen\\.android-v(.+)\\.apk").matcher(path)).matches()
				&& (m.group(1).equals(version.get("versionName")) || m.group(1).equals(String.valueOf(version.get("versionCode"))))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("README.txt"));
				zip.write(("stand-in package of version " + version.get("versionName") + "\n").getBytes(StandardCharsets.UTF_8));
			}
			send(ex, 200, "application/vnd.android.package-archive", out.toByteArray());
		} else if (path.equals("/travel/map") && st.travels.containsKey(Api.inum(p.get("travelId")))
				&& st.travels.get(Api.inum(p.get("travelId"))).privateStatus == 0) {
			html(ex, travelPage(st, st.travels.get(Api.inum(p.get("travelId")))));
		} else if ((m = Pattern.compile("/note/(\\d+)/\\d+\\.jpg").matcher(path)).matches()) {
			Note n = st.notes.get(Integer.parseInt(m.group(1)));
			send(ex, n == null || n.image == null ? 404 : 200, "image/jpeg", n == null || n.image == null ? new byte[0] : n.image);
		} else if ((m = Pattern.compile("/share/(\\d\\d)/(\\d\\d)/(\\d\\d)/share\\.jpg").matcher(path)).matches()) {
			Travel t = st.travels.get(Integer.parseInt(m.group(3) + m.group(2) + m.group(1)));
			Note cover = t == null ? null : st.notes.values().stream().filter(n -> Api.cover(n).equals(t.cover)).findFirst().orElse(null);
			boolean ready = t != null && t.finishFlag == 1;
			send(ex, ready ? 200 : 404, "image/jpeg", !ready ? new byte[0] : cover != null ? cover.image : placeholder(480));
		} else if ((m = Pattern.compile(".*?(\\d*)\\.(jpg|png)").matcher(path)).matches()) {
			send(ex, 200, "image/jpeg", placeholder(m.group(1).isEmpty() ? 270 : Math.min(853, Integer.parseInt(m.group(1)))));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** the public page of a travel (its share link): title, owner and public notes */
	private static String travelPage(Store st, Travel t) {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(t.title)).append("</title></head><body><h2>")
				.append(esc(t.title)).append("</h2><p>").append(esc(st.users.get(t.userId).userName)).append("</p><ul>");
		st.notes.values().stream().filter(n -> n.travelId == t.id && n.privateStatus == 0).forEach(n -> b.append("<li id=\"note").append(n.id)
				.append("\">").append(esc(n.createTime + " " + n.address + " " + n.content)).append("</li>"));
		return b.append("</ul></body></html>").toString();
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** a plain square JPEG of the given size */
	private static synchronized byte[] placeholder(int size) throws IOException {
		byte[] b = placeholders.get(size);
		if (b == null) {
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xB0BEC5));
			g.fillRect(0, 0, size, size);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			placeholders.put(size, b = out.toByteArray());
		}
		return b;
	}

	private static void html(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** adds the pairs of a query string or url-encoded form (UTF-8) */
	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** adds the fields of a multipart/form-data body: text (UTF-8) to p; parts with a file name also, as bytes, to files */
	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(data, delimiter, start);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(data, headEnd + 4, next);
			Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (Pattern.compile("(?i)filename=").matcher(head).find()) {
					files.put(name.group(1), value);
				} else {
					p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int k = from; k <= data.length - part.length; k++) {
			for (int j = 0; j < part.length; j++) {
				if (data[k + j] != part[j]) {
					continue outer;
				}
			}
			return k;
		}
		return -1;
	}
}

// Replacement of the app's backend (its HTTP API under xiaoxun/ and opencampus/), for tests and the start run:
// the JDK's HTTP server on a loopback port, state in memory, first users/schools/classes loaded from a JSON file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in. Each area of the API registers its routes (a method and a path pattern,
 * matched against the path without its leading slash) from its own class. A route answers with a
 * JsonElement or String (sent as JSON text) or a byte[] (sent as it is). Requests through it as a
 * proxy (absolute URIs, as for the market's fixed host) are routed by their path the same way.
 */
public class StubServer {

	public static final int DEFAULT_PORT = 8480;

	public interface Handler {
		Object handle(Req req) throws Exception;
	}

	private static class Route {
		final String method;
		final Pattern pattern;
		final Handler handler;

		Route(String method, Pattern pattern, Handler handler) {
			this.method = method;
			this.pattern = pattern;
			this.handler = handler;
		}
	}

	public final Store store;
	public final Gson gson = new Gson();
	private final List<Route> routes = new ArrayList<Route>();
	private final HttpServer http;

	public StubServer(Store store, int port) throws IOException {
		this.store = store;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newFixedThreadPool(4));
		AccountApi.register(this);
		ChatApi.register(this);
		FeedApi.register(this);
		AlbumsApi.register(this);
		FilesApi.register(this);
		HomeworkApi.register(this);
		ExamsApi.register(this);
		MicroApi.register(this);
		SettingsApi.register(this);
		MarketApi.register(this);
	}

	/** Starts a server with the state of the data file on the given port. */
	public static StubServer start(Path dataFile, int port) throws IOException {
		StubServer server = new StubServer(Store.load(dataFile), port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The page of the list that the page and limit parameters ask for (page 1 first). */
	static JsonArray page(List<? extends JsonElement> list, Req req) {
		return page(list, Integer.parseInt(req.param("page")), Integer.parseInt(req.param("limit")));
	}

	/** That page of the list, limit to a page (page 1 first). */
	static JsonArray page(List<? extends JsonElement> list, int page, int limit) {
		int from = (page - 1) * limit;
		JsonArray answer = new JsonArray();
		for (int i = from; i >= 0 && i < Math.min(from + limit, list.size()); i++) {
			answer.add(list.get(i));
		}
		return answer;
	}

	/** Adds a route: method is GET, POST or * for any; pattern is a regex over the whole path. */
	public void route(String method, String pattern, Handler handler) {
		routes.add(new Route(method, Pattern.compile(pattern), handler));
	}

	private void serve(HttpExchange exchange) throws IOException {
		Req req = null;
		int status = HttpURLConnection.HTTP_OK;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			req = Req.read(exchange);
			Object result = null;
			boolean found = false;
			for (Route route : routes) {
				Matcher m = route.pattern.matcher(req.path);
				if ((route.method.equals("*") || route.method.equals(req.method)) && m.matches()) {
					req.match = m;
					result = route.handler.handle(req);
					found = true;
					break;
				}
			}
			if (!found) {
				status = HttpURLConnection.HTTP_NOT_FOUND;
				System.err.println("stub server: no route for " + req.method + " " + req.path);
			} else if (result == null && req.method.equals("GET")) {
				// A GET route that finds nothing.
				status = HttpURLConnection.HTTP_NOT_FOUND;
			}
			if (result instanceof byte[]) {
				body = (byte[]) result;
				type = "application/octet-stream";
			} else if (result instanceof JsonElement) {
				body = gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
			} else {
				body = (result == null ? "" : result.toString()).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** A request: its method, its path without the leading slash, its parameters and files. */
	public static class Req {
		public String method;
		public String path;
		public Matcher match;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/**
		 * Multipart file parts by their part name (parts of one name: name, name#2, …); the file
		 * name is in fileNames.
		 */
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

		public String group(int i) {
			return match.group(i);
		}

		public String param(String name) {
			return params.get(name);
		}

		static Req read(HttpExchange exchange) throws IOException {
			Req req = new Req();
			req.method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			// The app joins paths to a host ending in a slash, so doubled slashes occur.
			req.path = URLDecoder.decode(path.replaceAll("/+", "/").replaceFirst("^/", ""), "UTF-8");
			parseForm(exchange.getRequestURI().getRawQuery(), req.params);
			byte[] body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), req.params);
			}
			return req;
		}

		private static void parseForm(String form, Map<String, String> into) throws IOException {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}

		private static void parseMultipart(byte[] body, String boundary, Req req) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int headStart = start + delimiter.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
				int next = indexOf(body, delimiter, headStart);
				if (headEnd < 0 || next < 0) {
					break;
				}
				String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (name.find()) {
					if (file.find()) {
						String key = name.group(1);
						for (int n = 2; req.files.containsKey(key); n++) {
							key = name.group(1) + "#" + n;
						}
						req.files.put(key, content);
						req.fileNames.put(key, file.group(1));
					} else {
						req.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
					}
				}
				start = next;
			}
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Starts the server: the data file is the first argument (default: the example beside this
	 * file), the port the system property stub.port (default 8480). Its users are registered on the
	 * XMPP server unless stub.xmpp is false.
	 */
	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
		StubServer server = start(data, Integer.getInteger("stub.port", DEFAULT_PORT));
		System.out.println("stub server on 127.0.0.1:" + server.port() + " with " + data);
		if (!"false".equals(System.getProperty("stub.xmpp"))) {
			XmppAccounts.registerAll(server.store);
		}
	}
}

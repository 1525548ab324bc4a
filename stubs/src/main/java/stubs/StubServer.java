/*
 * Stand-in for the servers the plug-ins call, which can't be reached here: Mingdao's API and share
 * page, Youdao Note's API and the host's file server. One HTTP server on loopback; its apps and
 * accounts come from data.json beside this class, and logins, notes, files and shares live in
 * memory. start() sets the stubs.server setting, so the stand-in NetworkHelper sends every call here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	private static final String[] YOUDAO_HOSTS = {"https://note.youdao.com", "https://sandbox.note.youdao.com"};
	public final JSONObject data;
	/** What the server kept, a line each: shares, notes, files. */
	public final List<String> kept = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;
	/** A login's code or token: {service, app key, account name}. */
	private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, JSONObject> notes = new ConcurrentHashMap<String, JSONObject>();

	private StubServer() throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("data.json");
		data = new JSONObject(new String(read(in), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Throwable t) {
				reply(ex, 500, "{\"error\":\"" + t + "\"}");
			}
		});
		http.start();
	}

	/** Starts a server on a free loopback port and points stubs.server at it. */
	public static StubServer start() throws Exception {
		StubServer server = new StubServer();
		System.setProperty("stubs.server", server.address());
		return server;
	}

	/** The host app's settings of a platform ("Mingdao" or "Youdao") for the first app in the data. */
	public HashMap<String, Object> devInfo(String platform) throws Throwable {
		boolean mingdao = platform.equals("Mingdao");
		JSONObject app = data.getJSONObject(mingdao ? "mingdao" : "youdao").getJSONArray("apps").getJSONObject(0);
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put(mingdao ? "AppKey" : "ConsumerKey", app.getString(mingdao ? "app_key" : "consumer_key"));
		info.put(mingdao ? "AppSecret" : "ConsumerSecret", app.getString(mingdao ? "app_secret" : "consumer_secret"));
		info.put("RedirectUri", app.getString("redirect_uri"));
		return info;
	}

	public String address() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty("stubs.server");
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws Throwable {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, Object> f = type != null && type.startsWith("multipart/") ? multipart(type, body)
				: new HashMap<String, Object>(form(new String(body, StandardCharsets.UTF_8)));
		switch (path) {
			case "/oauth2/authorize":
				login(ex, q, "mingdao", "app_key", "");
				return;
			case "/oauth/authorize2":
				login(ex, q, "youdao", "client_id", "&state=" + q.get("state"));
				return;
			case "/oauth2/access_token":
				mingdaoToken(ex, f);
				return;
			case "/oauth/access2":
				youdaoToken(ex, f);
				return;
			case "/passport/detail":
			case "/user/detail":
				mingdaoUser(ex, q, path.equals("/user/detail"));
				return;
			case "/share":
				share(ex, q);
				return;
			case "/ShareSuccess":
				reply(ex, 200, "<html><body>Shared.</body></html>");
				return;
			case "/upload":
			case "/yws/open/resource/upload.json":
				if (path.equals("/upload") || youdaoAccount(ex, q) != null) {
					String name = UUID.randomUUID() + "-" + f.get("file.name");
					files.put(name, (byte[]) f.get("file"));
					kept.add("file " + name);
					reply(ex, 200, new JSONObject().put("url", base(ex) + "/files/" + name).toString());
				}
				return;
			case "/yws/open/user/get.json":
				JSONObject user = youdaoAccount(ex, q);
				if (user != null) {
					reply(ex, 200, user.toString());
				}
				return;
			case "/yws/open/note/create.json":
				if (youdaoAccount(ex, q) != null) {
					String notePath = "/note/" + (notes.size() + 1);
					JSONObject note = new JSONObject(f).put("path", notePath);
					notes.put(notePath, note);
					kept.add("note " + note);
					reply(ex, 200, new JSONObject().put("path", notePath).toString());
				}
				return;
			case "/yws/open/note/get.json":
				if (youdaoAccount(ex, q) != null) {
					JSONObject found = notes.get(String.valueOf(f.getOrDefault("path", q.get("path"))));
					reply(ex, found == null ? 404 : 200, found == null ? "{\"error\":\"no such note\"}" : found.toString());
				}
				return;
			default:
				if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
					ex.sendResponseHeaders(200, 0);
					ex.getResponseBody().write(files.get(path.substring(7)));
					ex.close();
				} else {
					reply(ex, 404, "{\"error\":\"not found\"}");
				}
		}
	}

	private JSONObject find(String service, String list, String key, String value) throws Throwable {
		JSONArray items = data.getJSONObject(service).getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The login page: with no account it shows the form; with account=NAME the person logs in, with
	 * deny=1 the person refuses; either way it redirects with a code or an error.
	 */
	private void login(HttpExchange ex, Map<String, String> q, String service, String keyName, String state)
			throws Throwable {
		String redirect = q.get("redirect_uri");
		JSONObject app = find(service, "apps", service.equals("mingdao") ? "app_key" : "consumer_key", q.get(keyName));
		String to = redirect + (redirect != null && redirect.contains("?") ? "&" : "?");
		if (app == null) {
			redirect(ex, to + "error=invalid_client&error_code=10001" + state);
		} else if (!app.getString("redirect_uri").equals(redirect)) {
			redirect(ex, to + "error=redirect_uri_mismatch&error_code=10002" + state);
		} else if (q.containsKey("deny")) {
			redirect(ex, to + "error=access_denied&error_code=10003" + state);
		} else if (find(service, "accounts", "account", q.get("account")) == null) {
			reply(ex, 200, "<html><body><form>Account: <input name=\"account\"/>"
					+ (q.containsKey("account") ? " No such account." : "") + "</form></body></html>");
		} else {
			String code = UUID.randomUUID().toString();
			codes.put(code, new String[] {service, q.get(keyName), q.get("account")});
			redirect(ex, to + "code=" + code + state);
		}
	}

	/** A code good once, for the app that asked for it, gives a token. */
	private String[] exchange(Map<String, Object> f, String service, String keyName, String secretName)
			throws Throwable {
		JSONObject app = find(service, "apps", keyName, String.valueOf(f.get(service.equals("mingdao") ? "app_key" : "client_id")));
		String[] login = codes.remove(String.valueOf(f.get("code")));
		if (app == null || !app.getString(secretName).equals(f.get(service.equals("mingdao") ? "app_secret" : "client_secret"))
				|| login == null || !login[0].equals(service) || !login[1].equals(app.getString(keyName))) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, login);
		return new String[] {token, login[2]};
	}

	private void mingdaoToken(HttpExchange ex, Map<String, Object> f) throws Throwable {
		String[] token = exchange(f, "mingdao", "app_key", "app_secret");
		reply(ex, 200, token == null ? "{\"error_code\":10105,\"error\":\"invalid app or code\"}"
				: new JSONObject().put("access_token", token[0]).put("expires_in", 7200)
						.put("refresh_token", UUID.randomUUID().toString()).toString());
	}

	private void youdaoToken(HttpExchange ex, Map<String, Object> f) throws Throwable {
		String[] token = exchange(f, "youdao", "consumer_key", "consumer_secret");
		reply(ex, 200, token == null ? "{\"error\":\"invalid_grant\"}" : new JSONObject().put("accessToken", token[0]).toString());
	}

	private void mingdaoUser(HttpExchange ex, Map<String, String> q, boolean byId) throws Throwable {
		String[] login = tokens.get(String.valueOf(q.get("access_token")));
		JSONObject user = login == null || !login[0].equals("mingdao") ? null
				: byId ? find("mingdao", "accounts", "id", q.get("u_id")) : find("mingdao", "accounts", "account", login[2]);
		reply(ex, 200, login == null ? "{\"error_code\":10105,\"error\":\"invalid token\"}"
				: user == null ? "{\"error_code\":10201,\"error\":\"no such user\"}" : new JSONObject().put("user", user).toString());
	}

	/** Mingdao's share page: keeps the post and goes on to the success page. */
	private void share(HttpExchange ex, Map<String, String> q) throws Throwable {
		if (find("mingdao", "apps", "app_key", q.get("appkey")) == null || q.get("url") == null) {
			reply(ex, 200, "<html><body>This share can't be posted.</body></html>");
			return;
		}
		JSONObject post = new JSONObject().put("url", q.get("url")).put("title", q.get("title")).put("pic", q.get("pic"));
		kept.add("share " + post);
		redirect(ex, "http://www.mingdao.com/ShareSuccess");
	}

	/** The account of a Youdao call's token, checking its OAuth signature when it is signed; else replies 401. */
	private JSONObject youdaoAccount(HttpExchange ex, Map<String, String> q) throws Throwable {
		Map<String, String> oauth = new TreeMap<String, String>(q);
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		String token = header != null ? oauth.get("oauth_token") : q.get("oauth_token");
		String[] login = token == null ? null : tokens.get(token);
		JSONObject app = login == null ? null : find("youdao", "apps", "consumer_key", login[1]);
		String error = app == null || !login[0].equals("youdao") ? "invalid_token"
				: header != null && !signed(ex, oauth, app) ? "invalid_signature" : null;
		if (error != null) {
			reply(ex, 401, "{\"error\":\"" + error + "\"}");
			return null;
		}
		return find("youdao", "accounts", "account", login[2]);
	}

	/** OAuth 1.0 HMAC-SHA1 over the method, the URL as the client named it, and the sorted oauth_ fields and query. */
	private static boolean signed(HttpExchange ex, Map<String, String> oauth, JSONObject app) throws Throwable {
		String signature = oauth.remove("oauth_signature");
		if (signature == null || !app.getString("consumer_key").equals(oauth.get("oauth_consumer_key"))) {
			return false;
		}
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			params.append(params.length() > 0 ? "&" : "").append(pct(e.getKey())).append('=').append(pct(e.getValue()));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((app.getString("consumer_secret") + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		for (String host : YOUDAO_HOSTS) {
			String base = ex.getRequestMethod() + "&" + pct(host + ex.getRequestURI().getRawPath()) + "&" + pct(params.toString());
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (expected.equals(signature)) {
				return true;
			}
		}
		return false;
	}

	static String pct(String s) throws Throwable {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	static Map<String, String> form(String text) throws Throwable {
		Map<String, String> map = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	/** Text fields as Strings; a file field as its bytes, with its file name under NAME.name. */
	private static Map<String, Object> multipart(String type, byte[] body) {
		Map<String, Object> map = new HashMap<String, Object>();
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find()) {
				continue;
			}
			String head = part.substring(0, split);
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				map.put(name.group(1), content);
				map.put(name.group(1) + ".name", file.group(1));
			} else {
				map.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void redirect(HttpExchange ex, String location) throws Throwable {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void reply(HttpExchange ex, int status, String body) {
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
		} catch (Throwable t) {
			// the client has gone
		}
		ex.close();
	}

	static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}

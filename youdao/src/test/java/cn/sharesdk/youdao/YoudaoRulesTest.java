/*
 * Robolectric tests pin how YoudaoNoteApi signs and encodes requests, and how
 * YoudaoAuthWebViewClient reports redirects. setUp gives the shared api consumer "ck" with secret
 * "c s" and token "tok". It then starts a loopback HttpServer, whose handler records each request
 * into seen and answers {"ok":1}, and puts its address in the stubs.server property. Tests
 * recompute the expected strings with pct and hmac. tearDown stops the server and clears the
 * property so the next test starts clean.
 */
package cn.sharesdk.youdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.MobSDK;
import com.mob.tools.network.KVPair;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.Device;
import stubs.StubServer;

/** The rules the Youdao Note jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class YoudaoRulesTest {
	private static final String URL = "https://note.youdao.com/yws/open/x.json";
	/**
	 * Filled from server handler threads and listener callbacks while the test thread reads it,
	 * hence a copy-on-write list.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	private YoudaoNoteApi api;
	private HttpServer capture;

	@Before
	public void setUp() throws Exception {
		MobSDK.init(RuntimeEnvironment.getApplication());
		api = YoudaoNoteApi.getInstance(new Youdao());
		api.setConsumer("ck", "c s");
		api.setAccessToken("tok");
		api.setEnvironment(null);
		// Port 0 takes any free loopback port, and backlog 0 means the system default.
		capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		capture.createContext("/", ex -> {
			// Each request adds exactly four entries in this order: method, Authorization,
			// Content-Type, body. Tests index seen by these positions.
			seen.addAll(Arrays.asList(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Authorization"),
					ex.getRequestHeaders().getFirst("Content-Type"), new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
			byte[] ok = "{\"ok\":1}".getBytes();
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		capture.start();
		System.setProperty("stubs.server", "http://" + capture.getAddress().getAddress().getHostAddress() + ":"
				+ capture.getAddress().getPort());
	}

	@After
	public void tearDown() {
		capture.stop(0);
		System.clearProperty("stubs.server");
	}

	private static String pct(String s) throws Exception {
		// URLEncoder form-encodes, so the space's "+" becomes %20, "*" becomes %2A and %7E goes
		// back to "~". For example "a b*~" gives "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String hmac(String key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
	}

	@Test
	public void hmacSha1KeysWithTheConsumerSecret() throws Throwable {
		// The key is the raw consumer secret plus "&" with nothing after it. The space in "c s" is
		// not escaped in the key.
		assertEquals(hmac("c s&", "POST&a&b"), api.hmacSha1("POST&a&b"));
	}

	@Test
	public void encodeAndNormalizeParams() {
		assertEquals("a%20b~%2A%E5%AD%97-._%2B", api.encode("a b~*字-._+"));
		assertEquals("", api.encode(null));
		ArrayList<KVPair<String>> in = new ArrayList<KVPair<String>>();
		for (String[] p : new String[][] {{"b", "2"}, {"a b", "x y"}, {"b", "3"}, {"A", null}}) {
			in.add(new KVPair<String>(p[0], p[1]));
		}
		StringBuilder out = new StringBuilder();
		for (KVPair<String> p : api.normalizeParams(in)) {
			out.append(p.name).append('=').append(p.value).append(';');
		}
		// Names and values are encoded, a null value becomes empty, and pairs sort by code point,
		// so "A" comes before "a%20b". Of the two "b" pairs only the later value 3 survives.
		assertEquals("A=;a%20b=x%20y;b=3;", out.toString());
		assertTrue(api.normalizeParams(null).isEmpty());
	}

	@Test
	public void requestSignsItsOAuthHeaderAndSendsAMultipartBody() throws Throwable {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("a", "1 2");
		assertEquals(1, api.request(URL, "post", values, null).get("ok"));
		assertEquals("POST", seen.get(0));
		// The backreference \1 requires the nonce to equal the timestamp.
		Matcher m = Pattern.compile("OAuth oauth_token=\"tok\", oauth_consumer_key=\"ck\", oauth_signature_method=\"HMAC-SHA1\", "
				+ "oauth_timestamp=\"(\\d+)\", oauth_nonce=\"\\1\", oauth_version=\"2.0\", oauth_signature=\"([^\"]+)\"").matcher(seen.get(1));
		assertTrue(seen.get(1), m.matches());
		// Only the OAuth parameters are signed; the form field "a" is left out of the base string.
		String params = "oauth_consumer_key=ck&oauth_nonce=" + m.group(1) + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp="
				+ m.group(1) + "&oauth_token=tok&oauth_version=2.0";
		// The header carries the signature URL-encoded, so it is decoded before comparing.
		assertEquals(hmac("c s&", "POST&" + pct(URL) + "&" + pct(params)), URLDecoder.decode(m.group(2), "UTF-8"));
		String boundary = seen.get(2).substring("multipart/form-data; boundary=".length());
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1 2\r\n--" + boundary + "--\r\n",
				seen.get(3));
	}

	@Test
	public void requestGetsInAnyCaseAndAnswersNullForOtherMethods() throws Throwable {
		assertEquals(1, api.request(URL, "get", null, null).get("ok"));
		assertEquals("GET", seen.get(0));
		assertTrue(seen.get(1).startsWith("OAuth oauth_token=\"tok\""));
		// A null or unknown method returns null without sending, so only the GET adds its four
		// entries.
		assertNull(api.request(URL, null, null, null));
		assertNull(api.request(URL, "PUT", null, null));
		assertEquals(4, seen.size());
	}

	@Test
	public void handleRedirectReportsErrorsMissingCodesAndTokenlessAnswersOnce() throws Throwable {
		StubServer server = StubServer.start();
		String redirect = "http://app.invalid/youdao/callback";
		// The redirect URI set here is the prefix handleRedirect matches against.
		api.setConsumer("yd-consumer-key", "yd-consumer-secret");
		api.setRedirectUri(redirect);
		AuthorizeListener listener = new AuthorizeListener() {
			public void onComplete(Bundle values) {
				seen.add("complete");
			}

			public void onError(Throwable t) {
				seen.add("error " + t.getMessage());
			}

			public void onCancel() {
				seen.add("cancel");
			}
		};
		YoudaoAuthWebViewClient client = new YoudaoAuthWebViewClient(new WebAuthorizeActivity(api, listener));
		client.handleRedirect(redirect + "?error=access_denied&state=state");
		// This second redirect on the same client adds nothing, since only three callbacks arrive
		// in total.
		client.handleRedirect(redirect + "?code=again");
		new YoudaoAuthWebViewClient(new WebAuthorizeActivity(api, listener)).handleRedirect(redirect + "?state=state");
		// The stub server answers the code "unknown" without a token, which yields "error null".
		new YoudaoAuthWebViewClient(new WebAuthorizeActivity(api, listener)).handleRedirect(redirect + "?code=unknown");
		// Callbacks arrive asynchronously, so wait for all three before stopping the stub server.
		Device.await(() -> seen.size() == 3);
		server.stop();
		assertEquals(Arrays.asList("error access_denied", "error null", "error null"), seen);
	}
}

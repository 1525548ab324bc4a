/*
 * Tests, one at a time, the MingdaoPlatform rules that the jobs rest on: how fillUserInfo maps a
 * profile, how setAccessToken sets the expiry, how the web and SSO authorizers handle each kind of
 * answer, the share page in client mode, and the share URL. setUp builds a MingdaoPlatform for a
 * new Mingdao with a fixed redirect URI. heard collects what the listeners report, so each test
 * checks its whole sequence with one assertion.
 */
package cn.sharesdk.mingdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOAuthorizeActivity;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Calls;
import stubs.Device;
import stubs.StubServer;

/** The rules the Mingdao jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MingdaoRulesTest {
	private static final String REDIRECT = "http://app.invalid/mingdao/callback";
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private MingdaoPlatform client;

	@Before
	public void setUp() {
		MobSDK.init(RuntimeEnvironment.getApplication());
		client = MingdaoPlatform.getInstance(new Mingdao());
		client.setRedirectUri(REDIRECT);
	}

	/**
	 * Takes key, value, key, value and so on. Keys have to be Strings, and an odd count throws at
	 * pairs[i + 1].
	 */
	private static HashMap<String, Object> map(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static String text(Bundle b) {
		// Includes whether the key "none" is present, so a test can check that a JSON null is
		// dropped rather than kept as a key.
		return b.getString("access_token") + " " + b.getString("expires_in") + " " + b.containsKey("none");
	}

	@Test
	public void fillUserInfoMapsTheProfile() throws Exception {
		PlatformDb db = new Mingdao().getDb();
		HashMap<String, Object> user = map("id", "u1", "name", "Li", "avatar", "a.png", "gender", 2,
				"birth", "1990-05-17", "grade", 3, "company", "C", "department", "D", "job", "J",
				"jobs", new ArrayList<Object>(Arrays.asList(map("name", "C2", "title", "T", "startDate", "2015-07", "endDate", "2019"))),
				"educations", new ArrayList<Object>(Arrays.asList(map("name", "Normal University", "startDate", "2008-09"))));
		// Gender 2 is expected as "1" and grade 3 as snsUserLevel. The birthday is expected as the
		// milliseconds of "1990-05-17" parsed in the default time zone.
		client.fillUserInfo(user, db);
		assertEquals("u1 Li a.png 1 3", db.getUserId() + " " + db.get("nickname") + " " + db.get("icon") + " "
				+ db.get("gender") + " " + db.get("snsUserLevel"));
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-17").getTime()), db.get("birthday"));
		JSONArray work = new JSONArray(db.get("workJSONArrayStr"));
		// The first work entry comes from the top-level company, department and job. The second
		// comes from the jobs list, with start "2015-07" as 201507 and end "2019" as 0.
		assertEquals("C D J", work.getJSONObject(0).getString("company") + " " + work.getJSONObject(0).getString("dept")
				+ " " + work.getJSONObject(0).getString("position"));
		assertEquals("C2 T 201507 0", work.getJSONObject(1).getString("company") + " " + work.getJSONObject(1).getString("position")
				+ " " + work.getJSONObject(1).getInt("start_date") + " " + work.getJSONObject(1).getInt("end_date"));
		assertEquals("[{\"background\":0,\"school\":\"Normal University\",\"year\":2008}]", db.get("educationJSONArrayStr"));

		// This reuses the same db. Gender 1 becomes "0", the work array still has one entry, and
		// the educations become "[]". The next profile, which has no gender, gives "2". So 1 maps
		// to 0, 2 maps to 1, and a missing gender maps to 2.
		client.fillUserInfo(map("id", "u2", "gender", 1), db);
		assertEquals("0 1 []", db.get("gender") + " " + new JSONArray(db.get("workJSONArrayStr")).length() + " "
				+ db.get("educationJSONArrayStr"));
		client.fillUserInfo(map("id", "u3", "birth", "1991-01-01"), db);
		assertEquals("2", db.get("gender"));
	}

	@Test
	public void setAccessTokenSetsTheExpiryFromSeconds() throws Exception {
		// Reads the private expiresAt by reflection. "7200" seconds must land 7,200,000 ms after a
		// time between the moments just before and just after the call.
		Field expiresAt = MingdaoPlatform.class.getDeclaredField("expiresAt");
		expiresAt.setAccessible(true);
		long before = System.currentTimeMillis();
		client.setAccessToken("t", "7200");
		long at = expiresAt.getLong(client);
		assertTrue(at >= before + 7200000 && at <= System.currentTimeMillis() + 7200000);
		// null, "0" and "soon" each leave the earlier expiry unchanged.
		for (String kept : new String[] {null, "0", "soon"}) {
			client.setAccessToken("t", kept);
			assertEquals(at, expiresAt.getLong(client));
		}
	}

	private MingdaoWebAuthorizer authorizer() {
		// Each call builds a new authorizer and activity, so each one reports on its own unless an
		// instance is reused, as twice is below.
		return new MingdaoWebAuthorizer(new WebAuthorizeActivity(client, new AuthorizeListener() {
			public void onComplete(Bundle values) {
				heard.add("complete " + text(values));
			}

			public void onError(Throwable t) {
				heard.add("error " + t.getMessage());
			}

			public void onCancel() {
				heard.add("cancel");
			}
		}));
	}

	@Test
	public void webAuthorizerTakesOnlyTheRedirectWithACodeAndReportsOnce() throws Exception {
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		// None of these is the redirect with a code: one has another host, one has "code" only as
		// a value, and one has no code. Each is loaded into the view as given, and the call
		// returns true.
		for (String other : new String[] {"http://other.example.com/?code=1", REDIRECT + "?state=code", REDIRECT + "?x=1"}) {
			assertTrue(authorizer().shouldOverrideUrlLoading(view, other));
			assertEquals(other, shadowOf(view).getLastLoadedUrl());
		}
		// Expected in order: access_denied as cancel, a code that is not a number as 0, the
		// numeric code 7, an empty code as an error, and error_code alone as "null (21330)".
		authorizer().onComplete(REDIRECT + "?error=access_denied");
		authorizer().onComplete(REDIRECT + "?error=server_error&error_code=x");
		authorizer().onComplete(REDIRECT + "?error=bad&error_code=7");
		authorizer().onComplete(REDIRECT + "?code=");
		authorizer().onComplete(REDIRECT + "?error_code=21330");
		// The same instance given access_denied twice adds only one cancel, which is why heard
		// holds six entries before the network cases.
		MingdaoWebAuthorizer twice = authorizer();
		twice.onComplete(REDIRECT + "?error=access_denied");
		twice.onComplete(REDIRECT + "?error=access_denied");
		// Starting and stopping a StubServer gives an address where nothing listens. Only the
		// start of the refused-connection message is checked.
		StubServer gone = StubServer.start();
		String address = gone.address();
		gone.stop();
		System.setProperty("stubs.server", address);
		authorizer().onComplete(REDIRECT + "?code=abc");
		System.clearProperty("stubs.server");
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		busy.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 11);
			ex.getResponseBody().write("<html>Busy!".getBytes());
			ex.close();
		});
		busy.start();
		System.setProperty("stubs.server", "http://" + busy.getAddress().getAddress().getHostAddress() + ":" + busy.getAddress().getPort());
		authorizer().onComplete(REDIRECT + "?code=abc");
		busy.stop(0);
		System.clearProperty("stubs.server");
		assertEquals(Arrays.asList("cancel", "error server_error (0)", "error bad (7)", "error Authorize code is empty",
				"error null (21330)", "cancel"), heard.subList(0, 6));
		// Eight reports in total, so each of the two network failures reports exactly once.
		assertEquals(8, heard.size());
		assertTrue(heard.get(6), heard.get(6).startsWith("error Connection refused"));
		assertEquals("error <html>Busy!", heard.get(7));
	}

	@Test
	public void ssoAuthorizerHandlesTheAppsResult() {
		MingdaoSSOAuthorizer sso = new MingdaoSSOAuthorizer(new SSOAuthorizeActivity(client, null));
		sso.a(1);
		sso.a(new SSOListener() {
			public void onComplete(Bundle values) {
				heard.add("complete " + text(values));
			}

			public void onFailed(Throwable t) {
				heard.add("failed " + t.getMessage());
			}

			public void onCancel() {
				heard.add("cancel");
			}
		});
		// Expected: the answer with request code 2 adds nothing, result code 0 (RESULT_CANCELED)
		// is a cancel, and -1 (RESULT_OK) with no Intent or no "result" gives "response is empty".
		sso.a(2, -1, new Intent().putExtra("result", "{}"));
		sso.a(1, 0, null);
		sso.a(1, -1, null);
		sso.a(1, -1, new Intent());
		sso.a(1, -1, new Intent().putExtra("result", "not json"));
		// A JSON error is reported with the raw JSON as the message, while text that is not JSON
		// is reported as it is.
		sso.a(1, -1, new Intent().putExtra("result", "{\"error_code\":10105}"));
		// The numeric expires_in comes back as the string "7200", and the null "none" is left out
		// of the Bundle.
		sso.a(1, -1, new Intent().putExtra("result", "{\"access_token\":\"t\",\"expires_in\":7200,\"none\":null}"));
		assertEquals(Arrays.asList("cancel", "failed response is empty", "failed response is empty", "failed not json",
				"failed {\"error_code\":10105}", "complete t 7200 false"), heard);
	}

	@Test
	public void shareInClientModeReportsOnlyTheAppsResult() {
		Calls calls = new Calls();
		// Three app answers: a response, error code 5, and no Intent, which goes with
		// RESULT_CANCELED. Each is expected to give one callback, in that order.
		for (Intent answer : new Intent[] {new Intent().putExtra("key_response", "{\"id\":1}"), new Intent().putExtra("key_error_code", 5), null}) {
			ShareActivity gui = new ShareActivity();
			gui.setUrl(null, true);
			gui.setSharedCallback(calls);
			gui.show(RuntimeEnvironment.getApplication(), null);
			Device.page();
			gui.onActivityResult(1, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
		}
		assertEquals("complete error cancel", calls.next().kind + " " + calls.next().kind + " " + calls.next().kind);
		assertNull(calls.next(500));
	}

	@Test
	public void shareUrlEncodesItsPartsAndCutsLongTitles() throws Throwable {
		client.setAppInfo("key", "secret");
		// A 3000-character title is expected back cut to its first 2077 characters followed by
		// "...".
		char[] title = new char[3000];
		Arrays.fill(title, '字');
		client.showShareDialog("http://x.example.com/a?b=1&c=2", new String(title), "http://x.example.com/p.png", new Calls());
		String shown = shadowOf(Device.webView()).getLastLoadedUrl();
		// The page URL is expected to carry the share url percent-encoded (":" as %3A, "/" as %2F,
		// "?" as %3F, "=" as %3D, "&" as %26), followed by the app key.
		assertTrue(shown, shown.startsWith("https://www.mingdao.com/share?url=http%3A%2F%2Fx.example.com%2Fa%3Fb%3D1%26c%3D2&appkey=key&"));
		// Decoding the loaded URL back into a Bundle checks that the title and pic are restored
		// exactly.
		Bundle parts = ResHelper.urlToBundle(shown);
		assertEquals(new String(title, 0, 2077) + "...", parts.getString("title"));
		assertEquals("http://x.example.com/p.png", parts.getString("pic"));
		Device.closePage();
	}
}

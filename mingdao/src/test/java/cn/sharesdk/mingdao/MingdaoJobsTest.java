/*
 * Drives the Mingdao plug-in through the public Platform calls a host makes, against a StubServer
 * and the Device helpers that act as the web page and the Mingdao app. setUp starts a fresh server
 * and builds a Mingdao with a fresh Calls listener through setApp. Tests that need a changed app
 * setting call setApp again, which replaces both. assertCall takes the next callback and checks
 * its kind, action and platform, so every test also checks the order of callbacks. login is the
 * common first step: authorize, log in on the web page, and expect a complete for
 * ACTION_AUTHORIZING.
 */
package cn.sharesdk.mingdao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.mob.MobSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubs.Calls;
import stubs.Device;
import stubs.StubServer;

/** The jobs of the Mingdao plug-in, through Mingdao as the host calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MingdaoJobsTest {
	private StubServer server;
	private Mingdao mingdao;
	private Calls calls;

	@Before
	public void setUp() throws Throwable {
		MobSDK.init(RuntimeEnvironment.getApplication());
		server = StubServer.start();
		setApp(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A new Mingdao for the app in the server's data, with one of its settings changed. */
	private void setApp(String wrongKey) throws Throwable {
		// With wrongKey, that setting is overwritten with "wrong" before it is registered; for
		// example, setApp("AppKey") leads to the invalid_client error below.
		HashMap<String, Object> info = server.devInfo(Mingdao.NAME);
		if (wrongKey != null) {
			info.put(wrongKey, "wrong");
		}
		ShareSDK.setPlatformDevInfo(Mingdao.NAME, info);
		// A new instance is needed because Platform reads its settings only once per instance, in
		// prepare.
		mingdao = new Mingdao();
		// A new Calls means no callback left over from the previous instance can be taken for this
		// one.
		calls = new Calls();
		mingdao.setPlatformActionListener(calls);
	}

	private Calls.Call assertCall(String kind, int action) {
		Calls.Call call = calls.next();
		assertEquals(kind, call.kind);
		assertEquals(action, call.action);
		assertEquals(mingdao, call.platform);
		return call;
	}

	private void login() throws Throwable {
		mingdao.authorize();
		Device.login("lilei");
		assertCall("complete", Platform.ACTION_AUTHORIZING);
	}

	private Platform.ShareParams params(String url, String text) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setUrl(url);
		params.setText(text);
		return params;
	}

	@Test
	public void webLoginKeepsTheToken() throws Throwable {
		login();
		PlatformDb db = mingdao.getDb();
		assertTrue(db.isValid());
		// The login is expected to keep an expiry of 7200 s and a refresh token longer than 10
		// characters beside the access token.
		assertEquals(7200, db.getExpiresIn());
		assertTrue(db.get("refresh_token").length() > 10);
	}

	@Test
	public void webLoginRefusedCancelsAndFailuresReportTheirError() throws Throwable {
		mingdao.authorize();
		Device.login(null);
		assertCall("cancel", Platform.ACTION_AUTHORIZING);
		// A wrong AppKey is expected to be reported with the error name and its code in brackets.
		// A wrong AppSecret, below, is expected to be reported with the server's raw JSON in the
		// message.
		setApp("AppKey");
		mingdao.authorize();
		Device.login("lilei");
		assertEquals("invalid_client (10001)", assertCall("error", Platform.ACTION_AUTHORIZING).error.getMessage());
		setApp("AppSecret");
		mingdao.authorize();
		Device.login("lilei");
		assertTrue(assertCall("error", Platform.ACTION_AUTHORIZING).error.getMessage().contains("\"error_code\":10105"));
		// No stray callback may follow within a second, and the db stays invalid, because no login
		// succeeded.
		assertNull(calls.next(1000));
		assertFalse(mingdao.getDb().isValid());
	}

	@Test
	public void ssoLoginThroughTheMingdaoApp() throws Throwable {
		// With version 37 of the app installed, authorize goes through the app and needs no web
		// page.
		Device.installMingdao(37);
		mingdao.authorize();
		Device.answerMingdao("lilei");
		assertCall("complete", Platform.ACTION_AUTHORIZING);
		assertTrue(mingdao.getDb().isValid());
	}

	@Test
	public void failedSsoFallsBackToTheWebAndSsoSettingForcesIt() throws Throwable {
		Device.installMingdao(40);
		mingdao.authorize();
		// Version 40 answering for an unknown user fails, and authorize falls back to the web
		// page, so the following web login completes it.
		Device.answerMingdao("nobody");
		Device.login("lilei");
		assertCall("complete", Platform.ACTION_AUTHORIZING);
		setApp(null);
		// On a fresh instance, SSOSetting(true) forces the web page even though the app is still
		// installed.
		mingdao.SSOSetting(true);
		mingdao.authorize();
		Device.login("hanmeimei");
		assertCall("complete", Platform.ACTION_AUTHORIZING);
	}

	@Test
	public void clientIsValidFromVersion37() {
		AtomicReference<Boolean> valid = new AtomicReference<Boolean>();
		mingdao.isClientValid(valid::set);
		// valid is read right after each call, so the callback has to run before isClientValid
		// returns. No app and version 36 both give false; 37 gives true.
		assertFalse(valid.get());
		Device.installMingdao(36);
		mingdao.isClientValid(valid::set);
		assertFalse(valid.get());
		Device.installMingdao(37);
		mingdao.isClientValid(valid::set);
		assertTrue(valid.get());
	}

	@Test
	public void sharesAWebPageWithAnImageUrl() throws Throwable {
		login();
		Platform.ShareParams params = params("http://news.example.com/a?b=1&c=2", "Read this");
		params.setImageUrl("http://news.example.com/a.png");
		mingdao.share(params);
		Device.browse(null);
		// The complete result carries the same ShareParams object the test passed in.
		assertEquals(params, assertCall("complete", Platform.ACTION_SHARE).res.get("ShareParams"));
		// The first kept entry holds the posted JSON after its first six characters. The url is
		// kept whole with its query, the text goes out as title, and the image URL as pic.
		JSONObject post = new JSONObject(server.kept.get(0).substring(6));
		assertEquals("http://news.example.com/a?b=1&c=2", post.getString("url"));
		assertEquals("Read this", post.getString("title"));
		assertEquals("http://news.example.com/a.png", post.getString("pic"));
	}

	@Test
	public void sharesALocalImageThroughTheFileServer() throws Throwable {
		login();
		File image = File.createTempFile("photo", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
		Platform.ShareParams params = params("http://news.example.com/", "With a photo");
		params.setImagePath(image.getPath());
		mingdao.share(params);
		Device.browse(null);
		assertCall("complete", Platform.ACTION_SHARE);
		// Sharing a local path leaves params with an image URL. The second kept entry holds that
		// URL with "/" escaped as "\/" as in JSON, and the address NetworkHelper.redirected gives
		// for it serves back the same four bytes.
		String pic = params.getImageUrl();
		assertTrue(server.kept.get(1).contains(pic.replace("/", "\\/")));
		URL served = new URL(com.mob.tools.network.NetworkHelper.redirected(pic));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, served.openStream().readAllBytes());
	}

	@Test
	public void shareClosedCancelsAndBadSharesReportErrors() throws Throwable {
		login();
		mingdao.share(params("http://news.example.com/", "Closed"));
		Device.closePage();
		assertCall("cancel", Platform.ACTION_SHARE);
		mingdao.share(params(null, "No link"));
		assertEquals("url is needed", assertCall("error", Platform.ACTION_SHARE).error.getMessage());
		// Text of only spaces counts as missing text.
		mingdao.share(params("http://news.example.com/", "  "));
		assertEquals("text is needed", assertCall("error", Platform.ACTION_SHARE).error.getMessage());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the share fails before any page loads.
		shadowOf(cm).setActiveNetworkInfo(null);
		mingdao.share(params("http://news.example.com/", "Offline"));
		assertEquals("failed to load webpage, network disconnected.",
				assertCall("error", Platform.ACTION_SHARE).error.getMessage());
		assertNull(calls.next(1000));
		// None of these shares reached the server.
		assertTrue(server.kept.isEmpty());
	}

	@Test
	public void showsTheUserAndKeepsTheirProfile() throws Throwable {
		login();
		// A null account means the logged-in user, whose id, nickname and gender "0" are written
		// to the db.
		mingdao.showUser(null);
		assertCall("complete", Platform.ACTION_USER_INFOR);
		PlatformDb db = mingdao.getDb();
		assertEquals("md-u-1001", db.getUserId());
		assertEquals("Li Lei", db.get("nickname"));
		assertEquals("0", db.get("gender"));
		// Another user's profile comes back in res under "user", but the db keeps the logged-in
		// user's nickname.
		mingdao.showUser("md-u-1002");
		HashMap<?, ?> user = (HashMap<?, ?>) assertCall("complete", Platform.ACTION_USER_INFOR).res.get("user");
		assertEquals("Han Meimei", user.get("name"));
		assertEquals("Li Lei", db.get("nickname"));
	}

	@Test
	public void followTimelineFriendsAndCustomProtocolAreCancelled() throws Throwable {
		// Mingdao supports none of follow, timeline, friends or custom calls: each is reported as
		// cancel under its own action code, 100 for the custom call.
		login();
		mingdao.followFriend("someone");
		assertCall("cancel", Platform.ACTION_FOLLOWING_USER);
		mingdao.getTimeLine("someone", 10, 1);
		assertCall("cancel", Platform.ACTION_TIMELINE);
		mingdao.listFriend(10, 0, "someone");
		assertCall("cancel", Platform.ACTION_GETTING_FRIEND_LIST);
		mingdao.customerProtocol("https://api.mingdao.com/any", "GET", 100, null, null);
		assertCall("cancel", 100);
	}
}

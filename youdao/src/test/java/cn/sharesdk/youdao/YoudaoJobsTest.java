/*
 * Each test starts a fresh server with StubServer.start in setUp, so every request the plug-in
 * sends goes to it, and stops it in tearDown. setApp installs the Youdao settings from the
 * server's data and builds a new Youdao and a new Calls listener. assertCall takes the next
 * callback from Calls in order and checks its kind, action and platform. Login goes through the
 * web page, with Device playing the person, and later jobs use the token that login left in db.
 */
package cn.sharesdk.youdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.sharesdk.framework.Platform;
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
import java.nio.file.Files;
import java.util.HashMap;

import stubs.Calls;
import stubs.Device;
import stubs.StubServer;

/** The jobs of the Youdao Note plug-in, through Youdao as the host calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YoudaoJobsTest {
	private StubServer server;
	private Youdao youdao;
	private Calls calls;

	@Before
	public void setUp() throws Throwable {
		MobSDK.init(RuntimeEnvironment.getApplication());
		server = StubServer.start();
		// Environment is put as null here; only the sandbox run asserts which host the login page
		// loads.
		setApp(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A new Youdao for the app in the server's data, in the given environment. */
	private void setApp(String environment) throws Throwable {
		HashMap<String, Object> info = server.devInfo(Youdao.NAME);
		info.put("Environment", environment);
		ShareSDK.setPlatformDevInfo(Youdao.NAME, info);
		youdao = new Youdao();
		// A new Calls comes with each app, because assertCall checks that every callback names the
		// current youdao.
		calls = new Calls();
		youdao.setPlatformActionListener(calls);
	}

	private Calls.Call assertCall(String kind, int action) {
		// Waits up to 20 seconds; if nothing comes, call is null and the next line fails with a
		// NullPointerException rather than an assertion.
		Calls.Call call = calls.next();
		assertEquals(kind, call.kind);
		assertEquals(action, call.action);
		assertEquals(youdao, call.platform);
		return call;
	}

	private void login() throws Throwable {
		youdao.authorize();
		// The account lilei must be in the server's data, or the login page shows its form again
		// and no callback comes.
		Device.login("lilei");
		assertCall("complete", Platform.ACTION_AUTHORIZING);
	}

	@Test
	public void webLoginKeepsTheTokenInEitherEnvironment() throws Throwable {
		login();
		assertTrue(youdao.getDb().isValid());
		// The new Youdao reads sandbox, so its login page must load from the sandbox host.
		setApp("sandbox");
		youdao.authorize();
		assertTrue(shadowOf(Device.webView()).getLastLoadedUrl().startsWith("https://sandbox.note.youdao.com/oauth/authorize2?"));
		Device.login("lilei");
		assertCall("complete", Platform.ACTION_AUTHORIZING);
		youdao.authorize();
		// A null account makes Device send deny=1, so the server redirects with
		// error=access_denied, which arrives as the error's message.
		Device.login(null);
		assertEquals("access_denied", assertCall("error", Platform.ACTION_AUTHORIZING).error.getMessage());
	}

	@Test
	public void showsTheUserAndKeepsIdAndName() throws Throwable {
		login();
		youdao.showUser(null);
		assertEquals("Li Lei", assertCall("complete", Platform.ACTION_USER_INFOR).res.get("user"));
		// Both values are checked in one string: the id, a space, then the nickname.
		assertEquals("yd-u-2001 Li Lei", youdao.getDb().getUserId() + " " + youdao.getDb().get("nickname"));
	}

	@Test
	public void sharesANoteWithAnUploadedImage() throws Throwable {
		login();
		File image = File.createTempFile("photo", ".png");
		// Three bytes are enough. Only the .png name matters, since the server names a file by a
		// random id, a dash and the sent file name, and the content pattern below expects .png at
		// the end.
		Files.write(image.toPath(), new byte[] {5, 6, 7});
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle("Trip");
		params.setText("Day one");
		params.setUrl("http://blog.example.com/trip");
		params.setImagePath(image.getPath());
		youdao.share(params);
		Calls.Call call = assertCall("complete", Platform.ACTION_SHARE);
		assertEquals(params, call.res.get("ShareParams"));
		// kept holds the uploaded file at index 0 and the note at index 1; substring(5) drops the
		// five characters of note and its space.
		JSONObject note = new JSONObject(server.kept.get(1).substring(5));
		assertEquals(call.res.get("path"), note.getString("path"));
		// The share's url is expected as the note's source.
		assertEquals("Trip http://blog.example.com/trip", note.getString("title") + " " + note.getString("source"));
		assertTrue(note.getString("content"), note.getString("content").matches("Day one<img src=\"http://[^\"]+/files/[^\"]+\\.png\"/>"));
	}

	@Test
	public void aRefusedCallReportsAnError() throws Throwable {
		// There is no login here: the stored token was never issued by the server, so the first
		// call is refused with 401 and its body becomes the error message.
		youdao.getDb().putToken("revoked");
		youdao.share(new Platform.ShareParams());
		assertEquals("{\"error\":\"invalid_token\"}", assertCall("error", Platform.ACTION_SHARE).error.getMessage());
	}

	@Test
	public void customSignedRequestsByGetAndPost() throws Throwable {
		login();
		// 101 to 104 are this test's own action codes, which must come back unchanged in each
		// callback.
		youdao.customerProtocol("https://note.youdao.com/yws/open/user/get.json", "GET", 101, null, null);
		assertEquals("yd-u-2001", assertCall("complete", 101).res.get("id"));
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle("Kept");
		youdao.share(params);
		String path = (String) assertCall("complete", Platform.ACTION_SHARE).res.get("path");
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("path", path);
		// POST sends the path in the form and GET sends it in the query; the server reads either,
		// so both find the note.
		youdao.customerProtocol("https://note.youdao.com/yws/open/note/get.json", "POST", 102, values, null);
		assertEquals("Kept", assertCall("complete", 102).res.get("title"));
		youdao.customerProtocol("https://note.youdao.com/yws/open/note/get.json", "GET", 103, values, null);
		assertEquals("Kept", assertCall("complete", 103).res.get("title"));
		// A method other than GET or POST gives no answer, so an error is expected.
		youdao.customerProtocol("https://note.youdao.com/yws/open/note/get.json", "PUT", 104, values, null);
		assertCall("error", 104);
	}

	@Test
	public void followTimelineAndFriendsAreCancelled() throws Throwable {
		login();
		youdao.followFriend("someone");
		assertCall("cancel", Platform.ACTION_FOLLOWING_USER);
		youdao.getTimeLine("someone", 10, 1);
		assertCall("cancel", Platform.ACTION_TIMELINE);
		youdao.listFriend(10, 0, "someone");
		assertCall("cancel", Platform.ACTION_GETTING_FRIEND_LIST);
		// Waits half a second to show that no further callback follows the three cancels.
		assertNull(calls.next(500));
	}
}

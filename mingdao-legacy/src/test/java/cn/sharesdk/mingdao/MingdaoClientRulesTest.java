/*
 * Tests the older Mingdao client classes directly, without a working platform. A Quiet platform
 * whose hooks do nothing backs the MingdaoClient that setUp builds with a fixed redirect URI. The
 * tests check how a user profile is written into a PlatformDb, how MingdaoWebAuthorizeClient
 * reports an error redirect and a token answer that is not JSON, and that the silent share page
 * reports only the Mingdao app's result. heard collects what the authorize listener is told, in
 * order.
 */
package cn.sharesdk.mingdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.MobSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Calls;
import stubs.Device;

/** The rules of the older Mingdao client, its login page and its share page. */
@RunWith(RobolectricTestRunner.class)
public class MingdaoClientRulesTest {
	/**
	 * The .invalid top-level name never resolves, so only how the client matches this URI can
	 * matter.
	 */
	private static final String REDIRECT = "http://app.invalid/mingdao/callback";
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private MingdaoClient client;

	/** A platform that does nothing itself: the older client has no platform class of its own. */
	private static class Quiet extends Platform {
		public String getName() {
			return "Mingdao";
		}

		protected int getPlatformId() {
			return 41;
		}

		protected void initDevInfo(String name) {
		}

		protected boolean checkAuthorize(int action, Object extra) {
			// Answering true lets any action go straight to the empty hooks below, so Quiet itself
			// never starts a login or reports anything.
			return true;
		}

		protected void doAuthorize(String[] permissions) {
		}

		protected void doShare(ShareParams params) {
		}

		protected void userInfor(String account) {
		}

		protected void follow(String account) {
		}

		protected void timeline(int count, int page, String account) {
		}

		protected void getFriendList(int count, int page, String account) {
		}

		protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> values,
				HashMap<String, String> files) {
		}

		protected cn.sharesdk.framework.a.b.f.a filterShareContent(ShareParams params, HashMap<String, Object> res) {
			return null;
		}
	}

	@Before
	public void setUp() {
		MobSDK.init(RuntimeEnvironment.getApplication());
		client = MingdaoClient.getInstance(new Quiet());
		client.setRedirectUri(REDIRECT);
	}

	@Test
	public void fillUserInfoKeepsAProfileWithoutBirthAndTakesTheEducationYearFromItsStart() throws Exception {
		// A db of its own under the same name Quiet gives, so the profile is read back from
		// exactly what fillUserInfo wrote.
		PlatformDb db = new PlatformDb(RuntimeEnvironment.getApplication(), "Mingdao");
		HashMap<String, Object> school = new HashMap<String, Object>();
		school.put("name", "Normal University");
		school.put("startDate", "2008-09");
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("id", "u1");
		user.put("gender", 2);
		user.put("educations", new ArrayList<Object>(Arrays.asList(school)));
		// The profile has gender 2 and no birth. It is expected to be kept with gender "1", and
		// the school's start "2008-09" is expected as year 2008 with background 0.
		client.fillUserInfo(user, db);
		assertEquals("1 [{\"background\":0,\"school\":\"Normal University\",\"year\":2008}]", db.get("gender") + " "
				+ db.get("educationJSONArrayStr"));
	}

	@Test
	public void webAuthorizeClientReportsAnErrorCodeAloneAndATokenAnswerThatIsNotJson() throws Exception {
		AuthorizeListener listener = new AuthorizeListener() {
			public void onComplete(Bundle values) {
				heard.add("complete");
			}

			public void onError(Throwable t) {
				heard.add("error " + t.getMessage());
			}

			public void onCancel() {
				heard.add("cancel");
			}
		};
		// A redirect carrying only error_code=21330 is expected to reach onError as "null
		// (21330)", with null where an error text would be.
		new MingdaoWebAuthorizeClient(new WebAuthorizeActivity(client, listener)).a(REDIRECT + "?error_code=21330");
		// A loopback HTTP server on a free port (port 0) that answers every path with status 200
		// and a page rather than a token.
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		busy.createContext("/", ex -> {
			// 11 is the byte length of "<html>Busy!", so the fixed-length header matches the body.
			ex.sendResponseHeaders(200, 11);
			ex.getResponseBody().write("<html>Busy!".getBytes());
			ex.close();
		});
		busy.start();
		// The stubs.server property sends the second client's requests to this server. It is
		// cleared afterwards so other tests are not affected.
		System.setProperty("stubs.server", "http://" + busy.getAddress().getAddress().getHostAddress() + ":" + busy.getAddress().getPort());
		new MingdaoWebAuthorizeClient(new WebAuthorizeActivity(client, listener)).a(REDIRECT + "?code=abc");
		busy.stop(0);
		System.clearProperty("stubs.server");
		// Both cases end in onError, never cancel or complete, and the body that is not JSON
		// becomes the error message as it is.
		assertEquals(Arrays.asList("error null (21330)", "error <html>Busy!"), heard);
	}

	@Test
	public void silentShareReportsOnlyTheAppsResult() {
		Calls calls = new Calls();
		// Three app answers: a response, error code 5, and no Intent, which goes with
		// RESULT_CANCELED.
		for (Intent answer : new Intent[] {new Intent().putExtra("key_response", "{\"id\":1}"), new Intent().putExtra("key_error_code", 5), null}) {
			MingDaoShareActivity act = new MingDaoShareActivity();
			act.setUrlAndSilent(null, true);
			act.setListener(calls);
			act.show(RuntimeEnvironment.getApplication(), null);
			Device.page();
			act.onActivityResult(1, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
		}
		// Each answer gives exactly one callback, in the order complete, error, cancel. The 500 ms
		// null check shows nothing else follows.
		assertEquals("complete error cancel", calls.next().kind + " " + calls.next().kind + " " + calls.next().kind);
		assertNull(calls.next(500));
	}
}

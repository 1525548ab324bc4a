/*
 * Runs one JUnit test under Robolectric as an interactive console. main hands Session to
 * JUnitCore. Session.run sets up MobSDK, a StubServer and both platforms, then reads stdin line by
 * line and dispatches each line through command. All platforms share one Calls listener, so after
 * each command the loop drains the callbacks, which print themselves, and then prints any new
 * entries the server kept. A failing command does not fail the test, because its exception is
 * printed and the loop goes on.
 */
package example;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.mingdao.Mingdao;
import cn.sharesdk.youdao.Youdao;

import com.mob.MobSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import stubs.Calls;
import stubs.Device;
import stubs.StubServer;

/**
 * The host app and the person, under Robolectric: reads commands from standard input, one a line
 * (see the README), and prints each listener callback and what the stand-in server kept.
 */
public class Main {
	public static void main(String[] args) {
		// Going through JUnitCore, rather than calling run directly, is what lets the
		// RobolectricTestRunner set up the Android environment; failures are gathered in the
		// Result instead of being thrown.
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			failure.getException().printStackTrace();
		}
		// The exit code is 0 only when the test passed, so a script can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		/**
		 * Keyed by the first word of a command line. The order of values is unspecified, which
		 * does not matter because each platform gets the same listener.
		 */
		private final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

		@Test
		public void run() throws Throwable {
			// The platforms built below take their context from MobSDK, so init has to run before
			// them.
			MobSDK.init(RuntimeEnvironment.getApplication());
			StubServer server = StubServer.start();
			ShareSDK.setPlatformDevInfo(Mingdao.NAME, server.devInfo(Mingdao.NAME));
			ShareSDK.setPlatformDevInfo(Youdao.NAME, server.devInfo(Youdao.NAME));
			Calls calls = new Calls(System.out);
			platforms.put("mingdao", new Mingdao());
			platforms.put("youdao", new Youdao());
			for (Platform platform : platforms.values()) {
				platform.setPlatformActionListener(calls);
			}
			System.out.println("stand-in server at " + server.address());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			int kept = 0;
			// Reading ends at the end of input. Blank lines and lines starting with # are skipped
			// without being echoed.
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					String[] words = line.split(" ", 3);
					command(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : null);
				} catch (Throwable t) {
					// Any error from a command, such as a bad number or an unknown name, is
					// printed after "!" and the session goes on.
					System.out.println("! " + t);
				}
				// Waits up to 2000 ms for the first callback, then 300 ms for each further one,
				// and stops once next returns null.
				for (long wait = 2000; calls.next(wait) != null; wait = 300) {
					// each callback prints itself as it comes
				}
				// kept counts the server entries already printed, so each entry is printed once,
				// after the command that produced it.
				while (kept < server.kept.size()) {
					System.out.println("server kept " + server.kept.get(kept++));
				}
			}
			server.stop();
		}

		/** "key=value | key=value" as a map. */
		private static HashMap<String, String> fields(String rest) {
			HashMap<String, String> map = new HashMap<String, String>();
			// Fields are split only on a bar with whitespace on both sides, so a bar inside a
			// value with no spaces stays in the value. A null rest gives an empty map, and a
			// repeated key keeps its last value.
			for (String field : rest == null ? new String[0] : rest.split("\\s\\|\\s")) {
				// Splits at the first '=', so "text=a=b" gives key "text" and value "a=b". A field
				// with no '=' makes substring throw, and run prints that with "!".
				int eq = field.indexOf('=');
				map.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
			}
			return map;
		}

		private void command(String who, String what, String rest) throws Throwable {
			// "web" and "app" drive Device instead of a platform. An unknown web verb does
			// nothing.
			if (who.equals("web")) {
				if (what.equals("login")) {
					Device.login(rest);
				} else if (what.equals("refuse")) {
					Device.login(null);
				} else if (what.equals("open")) {
					Device.browse(null);
				} else if (what.equals("close")) {
					Device.closePage();
				}
				return;
			}
			if (who.equals("app")) {
				if (what.equals("install")) {
					Device.installMingdao(Integer.parseInt(rest));
				} else {
					// Every app verb other than install answers the Mingdao app. Only "login"
					// passes rest as the user; any other verb passes null.
					Device.answerMingdao(what.equals("login") ? rest : null);
				}
				return;
			}
			Platform platform = platforms.get(who);
			if (platform == null) {
				throw new IllegalArgumentException("no such platform or device: " + who);
			}
			// Only share and request parse rest into fields; the other commands use rest as given.
			HashMap<String, String> f = what.equals("share") || what.equals("request") ? fields(rest) : null;
			switch (what) {
				case "authorize":
					platform.authorize();
					break;
				case "sso":
					// "sso on" passes false, which leaves SSO enabled. Any other rest, or none,
					// disables it.
					platform.SSOSetting(!"on".equals(rest));
					break;
				case "valid":
					platform.isClientValid(valid -> System.out.println(platform.getName() + " client valid: " + valid));
					break;
				case "user":
					platform.showUser(rest);
					break;
				case "share":
					Platform.ShareParams params = new Platform.ShareParams();
					params.setUrl(f.get("url"));
					params.setText(f.get("text"));
					params.setTitle(f.get("title"));
					String image = f.get("image");
					if (image != null && image.matches("https?://.*")) {
						params.setImageUrl(image);
					} else {
						params.setImagePath(image);
					}
					platform.share(params);
					break;
				case "request":
					// Removing url and method leaves only the remaining fields as request values.
					// The action code 100 is passed as is, with no files.
					String url = f.remove("url");
					String method = f.remove("method");
					platform.customerProtocol(url, method, 100, new HashMap<String, Object>(f), null);
					break;
				case "follow":
					platform.followFriend(rest);
					break;
				case "timeline":
					platform.getTimeLine(rest, 10, 1);
					break;
				case "friends":
					platform.listFriend(10, 0, rest);
					break;
				case "db":
					PlatformDb db = platform.getDb();
					System.out.println(platform.getName() + " db: token " + db.getToken() + ", expires in " + db.getExpiresIn()
							+ " s, user " + db.getUserId() + ", nickname " + db.get("nickname"));
					break;
				default:
					throw new IllegalArgumentException("no such command: " + what);
			}
		}
	}
}

/*
 * Stand-in for the person's device under Robolectric: runs the main thread while waiting, opens
 * the pages that the host starts, browses them through the stubs.server setting as a browser
 * would (the WebViewClient of the page sees each redirect), and plays the Mingdao app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mob.tools.FakeActivity;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.ResHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public final class Device {
	private static final ArrayList<ActivityController<FakeActivity.Shell>> pages = new ArrayList<ActivityController<FakeActivity.Shell>>();
	/** Requests to other apps, such as the Mingdao app's login. */
	private static final ArrayList<Intent> requests = new ArrayList<Intent>();

	private Device() {
	}

	/** Runs the main thread until done holds, for 20 seconds at most; answers done's last value. */
	public static boolean await(BooleanSupplier done) {
		return await(20000, done);
	}

	public static boolean await(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			openStarted();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Opens each page the host started, takes other apps' requests, and ends finished pages. */
	private static void openStarted() {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(FakeActivity.Shell.class.getName())) {
				pages.add(Robolectric.buildActivity(FakeActivity.Shell.class, i).setup());
			} else {
				requests.add(i);
			}
		}
		for (ActivityController<FakeActivity.Shell> page : new ArrayList<ActivityController<FakeActivity.Shell>>(pages)) {
			if (page.get().isFinishing()) {
				pages.remove(page);
				page.pause().stop().destroy();
			}
		}
	}

	/** The page on top, waited for; null when none opens. */
	public static Activity page() {
		return await(() -> !pages.isEmpty()) ? pages.get(pages.size() - 1).get() : null;
	}

	/** The WebView of the page on top. */
	public static WebView webView() {
		return findWebView(page().getWindow().getDecorView());
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** On the login page on top: logs in as account, or refuses when account is null. */
	public static void login(String account) throws Throwable {
		browse(account == null ? "deny=1" : "account=" + URLEncoder.encode(account, "UTF-8"));
	}

	/**
	 * Loads the URL the page's WebView was given (with the person's form fields, if any), then each
	 * redirect that its WebViewClient lets through, up to a page that answers.
	 */
	public static void browse(String fields) throws Throwable {
		WebView view = webView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		for (int hops = 0; url != null && hops < 10; hops++) {
			client.onPageStarted(view, url, null);
			if (page().isFinishing()) {
				break;
			}
			String target = fields == null ? url : url + (url.contains("?") ? "&" : "?") + fields;
			fields = null;
			String location = redirectOf(target);
			if (location == null) {
				client.onPageFinished(view, url);
				break;
			}
			if (!client.shouldOverrideUrlLoading(view, location)) {
				view.loadUrl(location);
			}
			String next = shadowOf(view).getLastLoadedUrl();
			url = next.equals(url) ? null : next;
		}
		await(() -> true);
	}

	/** Fetches url through the setting without following a redirect; answers where it redirects, or null. */
	private static String redirectOf(String url) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(NetworkHelper.redirected(url)).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		conn.getResponseCode();
		conn.disconnect();
		return location;
	}

	/** Closes the page on top with the back key. */
	public static void closePage() {
		Activity page = page();
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		await(() -> true);
	}

	/** Installs the Mingdao app stand-in at a version. */
	public static void installMingdao(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.mingdao";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * The Mingdao app answers the login request it was sent: it logs the account in with the server
	 * and hands back the token answer, or a failure when the login gives no code; a null account
	 * is the person going back.
	 */
	public static void answerMingdao(String account) throws Throwable {
		if (!await(() -> !requests.isEmpty())) {
			throw new AssertionError("the Mingdao app was not asked");
		}
		Intent request = requests.remove(0);
		Intent data = null;
		if (account != null) {
			String appKey = request.getStringExtra("app_key");
			String redirectUri = request.getStringExtra("redirect_uri");
			String location = String.valueOf(redirectOf("https://api.mingdao.com/oauth2/authorize?app_key="
					+ URLEncoder.encode(appKey, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
					+ "&account=" + URLEncoder.encode(account, "UTF-8")));
			String code = ResHelper.urlToBundle(location).getString("code");
			String result = new JSONObject().put("error_code", 20001).put("error", "login failed").toString();
			if (code != null) {
				ArrayList<KVPair<String>> form = new ArrayList<KVPair<String>>();
				form.add(new KVPair<String>("app_key", appKey));
				form.add(new KVPair<String>("app_secret", request.getStringExtra("app_secret")));
				form.add(new KVPair<String>("grant_type", "authorization_code"));
				form.add(new KVPair<String>("code", code));
				form.add(new KVPair<String>("redirect_uri", redirectUri));
				result = new NetworkHelper().httpPost("https://api.mingdao.com/oauth2/access_token", form, null, null, null);
			}
			data = new Intent().putExtra("result", result);
		}
		shadowOf(page()).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		await(() -> true);
	}
}

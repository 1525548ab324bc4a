/*
 * Watches the authorization web view for the redirect back to the configured redirect URI, closes
 * the activity, and reads the redirect's query as either an error or an authorization code. The
 * code is exchanged for a token on a background thread through YoudaoNoteApi.requestAccessToken,
 * and the parsed JSON reply goes to the listener as a Bundle of strings.
 */
package cn.sharesdk.youdao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;

public class YoudaoAuthWebViewClient extends b {
	
	/**
	 * Set by the first handleRedirect call, so a redirect seen by both onPageStarted and
	 * shouldOverrideUrlLoading is handled only once.
	 */
	private boolean authorized;
	
	public YoudaoAuthWebViewClient(WebAuthorizeActivity webAuth) {
		super(webAuth);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Loading is stopped and the activity closed before the redirect is parsed, so the
		// redirect page itself is not shown.
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
		} else if (url.startsWith("https://note.youdao.com/oauth")) {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
			return true;
		} else if (url.startsWith("https://note.youdao.com/oauth")) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		// Returning true means the web view does not load URLs that are neither the redirect nor
		// under the oauth prefix.
		return true;
	}
	
	protected void handleRedirect(String url) {
		if (authorized) {
			return;
		}
		authorized = true;
		
		Bundle backUri = ResHelper.urlToBundle(url);
		// 授权异常
		if (backUri.containsKey("error")) {
			String error = backUri.getString("error");
			if (listener != null) {
				listener.onError(new Throwable(error));
			}
			return;
		}
		if (!backUri.containsKey("code")) {
			if (listener != null) {
				listener.onError(new Throwable());
			}
			return;
		}
		
		// 以下是用户允许了授权
		final String code = backUri.getString("code");
		// The token request does network I/O, so it runs on a new thread, and listener callbacks
		// from here and from onTokenResponse arrive on that thread.
		new Thread() {
			
			@Override
			public void run() {
				YoudaoNoteApi api = YoudaoNoteApi.getInstance(activity.getHelper().getPlatform());
				try {
					String resp = api.requestAccessToken(code);
					onTokenResponse(resp);
				} catch (Throwable t) {
					if (listener != null) {
						listener.onError(t);
					}
				}
			}
			
		}.start();
	}
	
	private void onTokenResponse(String resp) {
		Hashon h = new Hashon();
		HashMap<String, Object> data = h.fromJson(resp);
		
		// 必须包含令牌才可以
		if (!data.containsKey("accessToken") && !data.containsKey("access_token")) {
			if (listener != null) {
				listener.onError(new Throwable());
			}
			return;
		}
		
		Bundle args = new Bundle();
		// Values become text through String.valueOf, so a number such as 3600 arrives as "3600".
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			args.putString(entry.getKey(), String.valueOf(entry.getValue()));
		}
		
		if (listener != null) {
			listener.onComplete(args);
		}
	}
	
}

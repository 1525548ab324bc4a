/*
 * Handles page loads in the authorization WebView and watches for the redirect that carries an
 * authorization code. When the redirect arrives, the activity is closed and a background thread
 * exchanges the code for a token through MingdaoPlatform.requestAccessToken. The token fields are
 * passed to the listener as a Bundle. Error parameters in the redirect become onError, or onCancel
 * when the error is "access_denied". The completed flag makes only the first onComplete call do
 * anything.
 */
package cn.sharesdk.mingdao;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class MingdaoWebAuthorizer extends cn.sharesdk.framework.authorize.b {
	private boolean completed;

	public MingdaoWebAuthorizer(WebAuthorizeActivity activity) {
		super(activity);
	}

	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// A URL counts as the code redirect only when redirectUri is set, the URL contains it and
		// "code=", and splitting the URL on "code" gives more than one part. Any other URL is
		// loaded in the view.
		if(TextUtils.isEmpty(redirectUri) || !url.contains(redirectUri) || !url.contains("code=")
				|| url.split("code").length <= 1) {
			view.loadUrl(url);
		}
		else {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			activity.finish();

			// The token exchange runs off the calling thread. An exception from it is logged and
			// passed to listener.onError.
			new Thread() {
				public void run() {
					try {
						onComplete(url);
					}
					catch (Exception e) {
						SSDKLog.b().a(e);
						if (listener != null) {
							listener.onError(e);
						}
					}
				}
			}.start();
		}
		// Returning true means the WebView never loads a URL on its own; every load goes through
		// the branch above.
		return true;
	}

	protected void onComplete(String url) {
		if(completed) {
			return;
		}
		// The flag is set before parsing, so a repeated redirect is ignored even if this first
		// call later fails.
		completed = true;

		SSDKLog.b().a("url:" + url, new Object[0]);
		Bundle bundle = ResHelper.urlToBundle(url);
		String error = bundle.getString("error");
		String errorCode = bundle.getString("error_code");
		// With no listener, the parsed result is dropped and no token is requested.
		if(listener != null) {
			if (error == null && errorCode == null) {
				String code = bundle.getString("code");
				if (TextUtils.isEmpty(code)) {
					listener.onError(new Throwable("Authorize code is empty"));
					return;
				}
				fetchToken(activity.getHelper().getPlatform(), code);
			} else {
				if ("access_denied".equals(error)) { // 取消授权
					listener.onCancel();
				} else { // 错误信息
					int code = 0;
					try {
						// If parsing throws, code stays 0. For example, error "invalid_request"
						// gives the message "invalid_request (0)".
						code = ResHelper.parseInt(errorCode);
					} catch (Throwable t) {
						SSDKLog.b().a(t);
					}
					listener.onError(new Throwable(error + " (" + code + ")"));
				}
			}
		}
	}

	/** 获取Token */
	private void fetchToken(Platform platform, String code) {
		String res;
		MingdaoPlatform mingdao = MingdaoPlatform.getInstance(platform);
		try {
			res = mingdao.requestAccessToken(code);
		}
		catch (Throwable t) {
			listener.onError(t);
			return;
		}

		// A null response is reported as "Authorize token is empty".
		if(res != null) {
			Hashon hashon = new Hashon();
			HashMap<String, Object> resMap = hashon.fromJson(res);
			// An answer that is not JSON, or an error_code key in it, means the exchange failed,
			// and the raw response becomes the message.
			if(resMap == null || resMap.containsKey("error_code")) {
				listener.onError(new Throwable(res));
			} else {
				Bundle bundle = new Bundle();
				// String.valueOf turns a missing key into the text "null" instead of leaving it
				// null.
				bundle.putString("access_token", String.valueOf(resMap.get("access_token")));
				bundle.putString("expires_in", String.valueOf(resMap.get("expires_in")));
				bundle.putString("refresh_token", String.valueOf(resMap.get("refresh_token")));

				listener.onComplete(bundle);
			}
		} else {
			listener.onError(new Throwable("Authorize token is empty"));
		}
	}
}

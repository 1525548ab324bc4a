/*
 * Watches the authorization WebView for the redirect that carries an authorization code, then
 * trades that code for a token. When the redirect arrives, the view is hidden, loading stops, the
 * activity finishes, and a background thread runs a(String). a(String) parses the URL parameters
 * into cancel, error or a call to requestAccessToken. requestAccessToken asks the shared
 * MingdaoClient for the token response and hands access_token, expires_in and refresh_token to
 * listener as strings.
 */
package cn.sharesdk.mingdao;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class MingdaoWebAuthorizeClient extends cn.sharesdk.framework.authorize.b {
	
	/**
	 * Set by the first call to a(String) and never cleared, so a second matching redirect seen by
	 * the same client is ignored.
	 */
	private boolean handled;
	
	public MingdaoWebAuthorizeClient(WebAuthorizeActivity activity) {
		super(activity);
	}
	
    public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
        // Only a URL containing the non-empty redirect URI and a code= parameter is intercepted.
        // Every other URL is loaded in the same WebView, and true is always returned, so the
        // WebView never navigates on its own.
        if (!TextUtils.isEmpty(redirectUri)
        	&& url.contains(redirectUri) 
              && (url.contains("code="))) {
        	String[] split = url.split("code");
      	    if (split.length > 1) {
      	    	webView.setVisibility(View.INVISIBLE);
      	    	webView.stopLoading();
      	    	activity.finish();
      	    	// The token exchange is a network call, which Android forbids on the main thread,
      	    	// so it runs on a new thread after the activity is finished.
      	    	new Thread() {
      	    		public void run() {
      	    			try {
      						MingdaoWebAuthorizeClient.this.a(url);
      					} catch (Exception e) {
      						cn.sharesdk.framework.utils.d.a().d(e);
      						if (listener != null) {
      							listener.onError(e);
      						}
      					}
      	    		}
      	    	}.start();
      	    	return true;
      	    }
        }
        webView.loadUrl(url);
        return true;
    }
      
	protected void a(String url) {
		if (handled) {
			return;
		}
		handled = true;
		// 不记录带授权码的参数部分
		int queryStart = url.indexOf('?');
		String msg = "url:" + (queryStart >= 0 ? url.substring(0, queryStart) : url);
		cn.sharesdk.framework.utils.d.a().d(msg, new Object[0]);
		
		Bundle values = ResHelper.urlToBundle(url);
		
		// With no error fields, a non-empty code starts the token exchange; error "access_denied"
		// means the user cancelled.
		String error = values.getString("error");
		String errorCode = values.getString("error_code");		
		// With no listener, nothing is reported, yet handled is already true.
		if (listener != null) {
			if (error == null && errorCode == null) {
				String code = values.getString("code");
				if (!TextUtils.isEmpty(code)) {
					requestAccessToken(activity.getHelper().getPlatform(), code);
					return;
				} else {
					listener.onError(new Throwable("Authorize code is empty"));
				}
				
			} else if ("access_denied".equals(error)) {
				listener.onCancel();
			} else {
				// Other errors are reported as "error (code)": error=bad with error_code=21 gives
				// "bad (21)", and an error_code that fails to parse leaves 0.
				int ec = 0;
				try {
					ec = ResHelper.parseInt(errorCode);
				} catch(Throwable t) {
					cn.sharesdk.framework.utils.d.a().d(t);
				}
				String desc = error + " (" + ec + ")";
				listener.onError(new Throwable(desc));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void requestAccessToken(Platform platform, String code) {
		// Uses the shared MingdaoClient, so the app key, secret and redirect URI set there are the
		// ones sent with the code.
		MingdaoClient mingdaoClient = MingdaoClient.getInstance(platform);
		
		String token = null;
		try {
			token = mingdaoClient.requestToken(platform.getContext(), code);
		} catch(Throwable t) {
			listener.onError(t);
			return;
		}
		
		if (token == null) {
			listener.onError(new Throwable("Authorize token is empty"));
			return;
		}
		
		HashMap<String, Object> tokens = new Hashon().fromJson(token);
		// A reply that fails to parse or contains error_code is passed to onError with the raw
		// text as the message.
		if (tokens == null || tokens.containsKey("error_code")) {
			listener.onError(new Throwable(token));
			return;
		}

		Bundle values = new Bundle();
		// Missing keys become the text "null" through String.valueOf; for example, a reply without
		// refresh_token yields refresh_token "null".
		values.putString("access_token", String.valueOf(tokens.get("access_token")));
		values.putString("expires_in", String.valueOf(tokens.get("expires_in")));
		values.putString("refresh_token", String.valueOf(tokens.get("refresh_token")));
		listener.onComplete(values);
	}
	
}

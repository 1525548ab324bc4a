/* Stand-in for the host framework (not the maker's code): the base of a login page's WebViewClient. */
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public class b extends WebViewClient {
	protected WebAuthorizeActivity activity;
	protected String redirectUri;
	protected AuthorizeListener listener;

	public b(WebAuthorizeActivity activity) {
		this.activity = activity;
		this.redirectUri = activity.getHelper().getRedirectUri();
		this.listener = activity.listener;
	}
}

/* Stand-in for the host framework (not the maker's code): the login page of a platform. */
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.f;
import cn.sharesdk.framework.utils.n;

import com.mob.tools.FakeActivity;

public class WebAuthorizeActivity extends FakeActivity {
	private final f helper;
	final AuthorizeListener listener;

	public WebAuthorizeActivity(f helper, AuthorizeListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	public f getHelper() {
		return helper;
	}

	public void onCreate() {
		RegisterView rv = new RegisterView(activity);
		n.a(rv.b().getSettings(), true);
		rv.b().setWebViewClient(helper.getAuthorizeWebviewClient(this));
		activity.setContentView(rv);
		rv.b().loadUrl(helper.getAuthorizeUrl());
	}
}

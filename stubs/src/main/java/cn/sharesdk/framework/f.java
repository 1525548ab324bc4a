/* Stand-in for the host framework (not the maker's code): the base of a platform's login client. */
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOAuthorizeActivity;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

public abstract class f {
	private final Platform platform;

	public f(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}

	/** Logs in through the platform's app. */
	public void a(SSOListener listener) {
		new SSOAuthorizeActivity(this, listener).show(platform.getContext(), null);
	}

	/** Logs in on the platform's web page. */
	public void b(AuthorizeListener listener) {
		new WebAuthorizeActivity(this, listener).show(platform.getContext(), null);
	}

	/** The platform's id. */
	public int b() {
		return platform.getPlatformId();
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity activity);

	/** The processor of a login through the platform's app; none by default. */
	public cn.sharesdk.framework.authorize.c getSSOProcessor(SSOAuthorizeActivity activity) {
		return null;
	}
}

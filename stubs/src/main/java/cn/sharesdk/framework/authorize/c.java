/* Stand-in for the host framework (not the maker's code): the base of a login through a platform's app. */
package cn.sharesdk.framework.authorize;

import android.content.Intent;

public abstract class c {
	/** The page that waits for the app's answer. */
	protected SSOAuthorizeActivity a;
	/** The request code. */
	protected int b;
	protected SSOListener c;

	public c(SSOAuthorizeActivity activity) {
		a = activity;
	}

	public void a(int requestCode) {
		b = requestCode;
	}

	public void a(SSOListener listener) {
		c = listener;
	}

	/** Starts the app. */
	public abstract void a();

	/** Takes the app's answer. */
	public abstract void a(int requestCode, int resultCode, Intent data);
}

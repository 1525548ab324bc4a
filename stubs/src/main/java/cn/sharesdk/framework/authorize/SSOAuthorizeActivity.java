/* Stand-in for the host framework (not the maker's code): the page that logs in through a platform's app. */
package cn.sharesdk.framework.authorize;

import android.content.Intent;

import cn.sharesdk.framework.f;

import com.mob.tools.FakeActivity;

public class SSOAuthorizeActivity extends FakeActivity {
	private final f helper;
	private final SSOListener listener;
	private c processor;

	public SSOAuthorizeActivity(f helper, SSOListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	public void onCreate() {
		processor = helper.getSSOProcessor(this);
		if (processor == null) {
			finish();
			listener.onFailed(new Throwable("no login through the app"));
			return;
		}
		processor.a(listener);
		processor.a();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		processor.a(requestCode, resultCode, data);
	}
}

/* Stand-in for the host framework (not the maker's code): the outcome of a login through an app. */
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface SSOListener {
	void onComplete(Bundle values);

	void onFailed(Throwable t);

	void onCancel();
}

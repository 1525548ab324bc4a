/* Stand-in for the host framework (not the maker's code): package and page helpers. */
package cn.sharesdk.framework.utils;

import android.content.pm.PackageInfo;

import cn.sharesdk.framework.authorize.RegisterView;

import com.mob.MobSDK;

public class i {
	public static PackageInfo a(String packageName, int flags) throws Throwable {
		return MobSDK.getContext().getPackageManager().getPackageInfo(packageName, flags);
	}

	/** Lets the page's WebView take the keyboard. */
	public static void a(RegisterView view) {
		view.b().setFocusable(true);
		view.b().requestFocus();
	}
}

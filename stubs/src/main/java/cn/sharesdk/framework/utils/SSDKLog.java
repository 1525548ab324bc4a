/* Stand-in for the host framework (not the maker's code): the log. */
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SSDKLog {
	private static final SSDKLog instance = new SSDKLog();

	public static SSDKLog b() {
		return instance;
	}

	public void a(Throwable t) {
		Log.w("ShareSDK", t);
	}

	public void a(String format, Object... args) {
		Log.i("ShareSDK", args.length == 0 ? format : String.format(format, args));
	}
}

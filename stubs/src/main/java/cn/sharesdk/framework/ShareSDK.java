/* Stand-in for the host framework (not the maker's code): the platforms' app settings and the api log. */
package cn.sharesdk.framework;

import cn.sharesdk.framework.utils.SSDKLog;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, HashMap<String, Object>> devInfos = new HashMap<String, HashMap<String, Object>>();

	/** The app's settings for a platform, such as its AppKey, by the platform's name. */
	public static synchronized void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
		devInfos.put(platform, new HashMap<String, Object>(info));
	}

	static synchronized String getDevinfo(String platform, String key) {
		HashMap<String, Object> info = devInfos.get(platform);
		Object value = info == null ? null : info.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public static void logApiEvent(String api, int platformId) {
		SSDKLog.b().a("api " + api + " of platform " + platformId, new Object[0]);
	}
}

/* Stand-in for the host framework (not the maker's code): the log as older plug-ins name it. */
package cn.sharesdk.framework.utils;

public class d {
	private static final d instance = new d();

	public static d a() {
		return instance;
	}

	public void d(Throwable t) {
		SSDKLog.b().a(t);
	}

	public void d(String format, Object... args) {
		SSDKLog.b().a(format, args);
	}
}

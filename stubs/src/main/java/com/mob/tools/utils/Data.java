/* Stand-in for the host framework (not the maker's code): text helpers. */
package com.mob.tools.utils;

import java.net.URLEncoder;

public class Data {
	public static String urlEncode(String s, String charset) throws Throwable {
		return URLEncoder.encode(s, charset);
	}
}

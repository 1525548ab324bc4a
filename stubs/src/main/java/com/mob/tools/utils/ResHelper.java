/* Stand-in for the host framework (not the maker's code): parsing and resource helpers. */
package com.mob.tools.utils;

import android.content.Context;
import android.os.Bundle;

import java.net.URLDecoder;

public class ResHelper {
	public static int parseInt(String s) throws Throwable {
		return Integer.parseInt(s);
	}

	public static long parseLong(String s) throws Throwable {
		return Long.parseLong(s);
	}

	/** The id of the app's string resource of that name, or 0 when there is none. */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/** The query and fragment parameters of a URL, decoded. */
	public static Bundle urlToBundle(String url) {
		Bundle bundle = new Bundle();
		int q = url.indexOf('?');
		int h = url.indexOf('#');
		String params = "";
		if (q >= 0) {
			params = url.substring(q + 1, h > q ? h : url.length());
		}
		if (h >= 0) {
			params += "&" + url.substring(h + 1);
		}
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					bundle.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Throwable t) {
					bundle.putString(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return bundle;
	}
}

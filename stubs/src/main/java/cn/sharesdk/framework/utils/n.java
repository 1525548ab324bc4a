/* Stand-in for the host framework (not the maker's code): WebView settings. */
package cn.sharesdk.framework.utils;

import android.webkit.WebSettings;

public class n {
	public static void a(WebSettings settings, boolean javaScript) {
		settings.setJavaScriptEnabled(javaScript);
	}
}

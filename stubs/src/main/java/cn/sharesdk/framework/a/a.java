/* Stand-in for the host framework (not the maker's code): HTTP calls that log their api event. */
package cn.sharesdk.framework.a;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.RawNetworkCallback;
import com.mob.tools.network.StringPart;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class a extends NetworkHelper {
	private static a instance;

	public static synchronized a a() {
		if (instance == null) {
			instance = new a();
		}
		return instance;
	}

	/** A form POST. */
	public String b(String url, ArrayList<? extends KVPair> values, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpPost(url, strings(values), null, null, null);
	}

	/** A GET. */
	public String a(String url, ArrayList<? extends KVPair> values, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeout, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpGet(url, strings(values), headers, timeout);
	}

	/** A POST of a raw body. */
	public void a(String url, ArrayList<KVPair<String>> headers, StringPart body, RawNetworkCallback callback,
			String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		rawPost(url, headers, body, callback, null);
	}

	/** A multipart POST of a file (field name, path). */
	public String a(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, NetworkTimeOut timeout, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpPost(url, values, file, headers, timeout);
	}

	private static ArrayList<KVPair<String>> strings(ArrayList<? extends KVPair> values) {
		if (values == null) {
			return null;
		}
		ArrayList<KVPair<String>> list = new ArrayList<KVPair<String>>();
		for (KVPair v : values) {
			list.add(new KVPair<String>(v.name, v.value == null ? null : String.valueOf(v.value)));
		}
		return list;
	}
}

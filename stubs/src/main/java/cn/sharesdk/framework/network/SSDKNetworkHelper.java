/* Stand-in for the host framework (not the maker's code): HTTP calls that log their api event. */
package cn.sharesdk.framework.network;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;

import java.util.ArrayList;

public class SSDKNetworkHelper {
	private static final SSDKNetworkHelper instance = new SSDKNetworkHelper();

	public static SSDKNetworkHelper getInstance() {
		return instance;
	}

	public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
			NetworkHelper.NetworkTimeOut timeout, String api, int platformId) throws Throwable {
		return cn.sharesdk.framework.a.a.a().a(url, values, headers, timeout, api, platformId);
	}

	public String httpPost(String url, ArrayList<KVPair<String>> values, String api, int platformId) throws Throwable {
		return cn.sharesdk.framework.a.a.a().b(url, values, api, platformId);
	}
}

/* Stand-in for the host framework (not the maker's code): reads a raw response body. */
package com.mob.tools.network;

import java.io.InputStream;

public interface RawNetworkCallback {
	void onResponse(InputStream is) throws Throwable;
}

/* Stand-in for the host framework (not the maker's code): a platform's login, kept in SharedPreferences. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PlatformDb {
	private final SharedPreferences sp;

	public PlatformDb(Context context, String platform) {
		sp = context.getSharedPreferences("platform_" + platform, Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public String get(String key) {
		return sp.getString(key, null);
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getToken() {
		return get("token");
	}

	public void putTokenSecret(String secret) {
		put("secret", secret);
	}

	/** Seconds from now; 0 means the token does not expire. */
	public void putExpiresIn(long expiresIn) {
		sp.edit().putLong("expiresIn", expiresIn)
				.putLong("expiresTime", System.currentTimeMillis() + expiresIn * 1000).commit();
	}

	public long getExpiresIn() {
		return sp.getLong("expiresIn", 0);
	}

	public void putUserId(String id) {
		put("userID", id);
	}

	public String getUserId() {
		return get("userID");
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(getToken())
				&& (getExpiresIn() == 0 || System.currentTimeMillis() < sp.getLong("expiresTime", 0));
	}
}

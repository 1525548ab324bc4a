/*
 * Connects the framework's authorize, share and user-info actions to the MingdaoPlatform helper
 * and reports each result through the inherited listener. The app key, secret and redirect URI are
 * loaded by initDevInfo or setNetworkDevinfo, and they must be loaded before doAuthorize or
 * checkAuthorize hands them to the helper. A finished authorization stores the access token,
 * refresh token and expiry in db. checkAuthorize later copies them back into the helper. Sharing
 * is done only as a web page and needs a URL. Follow, timeline and friend-list requests report a
 * cancel, and the friendship lookups return null.
 */
package cn.sharesdk.mingdao;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDKCallback;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.HashMap;

/**
 * 名道平台
 */
public class Mingdao extends Platform {
	public static final String NAME = Mingdao.class.getSimpleName();

	/**
	 * These stay null until initDevInfo or setNetworkDevinfo runs, and whatever they hold is what
	 * doAuthorize and checkAuthorize give to the helper.
	 */
	private String appKey;
	private String appSecret;
	private String redirectUri;

	/**平台名称*/
	public String getName() {
		return NAME;
	}

	/**平台版本*/
	public int getVersion() {
		return 1;
	}

	@Override
	public void isClientValid(final ShareSDKCallback<Boolean> callback) {
		// Any throwable from the version check is logged and turned into a false answer, so a
		// callback that was supplied still gets a reply.
		try {
			MingdaoPlatform.getInstance(this).checkClientVersion(callback);
		} catch(Throwable t) {
			SSDKLog.b().a(t);
			if(callback != null) {
				callback.onCallback(false);
			}
		}
	}

	protected void doAuthorize(String[] permissions) {
		final MingdaoPlatform mingdao = MingdaoPlatform.getInstance(this);
		// App info and the redirect URI are set before authorize is called, because the authorize
		// flow works from the values the helper holds.
		mingdao.setAppInfo(appKey, appSecret);
		mingdao.setRedirectUri(redirectUri);
		mingdao.authorize(isClientValid, new AuthorizeListener() {
			public void onError(Throwable throwable) {
				if(listener != null) {
					listener.onError(Mingdao.this, ACTION_AUTHORIZING, throwable);
				}
			}

			public void onComplete(Bundle values) {
				// When the bundle comes from MingdaoWebAuthorizer.fetchToken, a key missing from
				// the token response arrives as the text "null" rather than as null.
				String accessToken = values.getString("access_token");
				String expiresIn = values.getString("expires_in");
				String refreshToken = values.getString("refresh_token");
				db.putToken(accessToken);
				db.putTokenSecret("");
				db.put("refresh_token", refreshToken);
				long expiresTime;
				try {
					// An expiry that cannot be parsed is stored as 0. For example, "7200" is
					// stored as 7200, while the text "null" throws and 0 is stored.
					expiresTime = ResHelper.parseLong(expiresIn);
				} catch (Throwable t) {
					SSDKLog.b().a(t);
					expiresTime = 0;
				}
				db.putExpiresIn(expiresTime);
				// The helper receives the raw expiry string, not the parsed number stored in db.
				mingdao.setAccessToken(accessToken, expiresIn);
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if(listener != null) {
					listener.onCancel(Mingdao.this, ACTION_AUTHORIZING);
				}
			}
		}, isSSODisable());
	}

	protected boolean checkAuthorize(int action, Object extra) {
		// Returns true only when stored authorization is valid. The stored token and expiry are
		// first pushed into the helper so the action that follows can use them. Otherwise
		// authorization is started and false is returned.
		if(isAuthValid()) {
			MingdaoPlatform mingdao = MingdaoPlatform.getInstance(this);
			mingdao.setAccessToken(db.getToken(), String.valueOf(db.getExpiresIn()));
			mingdao.setAppInfo(appKey, appSecret);
			return true;
		}
		innerAuthorize(action, extra);
		return false;
	}

	protected void doShare(final ShareParams params) {
		params.set("webShare", true);

		// An empty text is replaced by the string resource "ssdk_mingdao_share_content" only when
		// that resource exists. If it does not, the text stays empty and shareWebPage reports
		// "text is needed".
		if(TextUtils.isEmpty(params.getText())) {
			int resId = ResHelper.getStringRes(MobSDK.getContext(), "ssdk_mingdao_share_content");
			if(resId > 0) {
				params.setText(MobSDK.getContext().getString(resId));
			}
		}

		// Without a URL the listener gets an error and no page is shown.
		if(TextUtils.isEmpty(params.getUrl())) {
			if(listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, new Throwable("url is needed"));
			}
		} else {
			// 显示网页分享
			shareWebPage(params);
		}

	}

	// 分享网页
	private void shareWebPage(final ShareParams params) {
		MingdaoPlatform mingdao = MingdaoPlatform.getInstance(this);
		String imageUrl = params.getImageUrl();
		String imagePath = params.getImagePath();
		// A local image is uploaded only when no image URL was given and the file exists. The
		// returned URL is written back into params, so the completion map carries it.
		if(TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
			imageUrl = uploadImageToFileServer(imagePath);
			params.setImageUrl(imageUrl);
		}
		String url = params.getUrl();
		String title = params.getText();
		try {
			// These checks also reject text made only of whitespace: a title of "  " trims to ""
			// and fails with "text is needed".
			if(TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim())) {
				throw new Throwable("text is needed");
			}
			if(TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
				throw new Throwable("url is needed");
			}
			mingdao.showShareDialog(url, title, imageUrl, new PlatformActionListener() {
				// These callbacks ignore the platform and action they receive and always report
				// Mingdao.this with ACTION_SHARE.
				public void onError(Platform platform, int action, Throwable t) {
					if(listener != null) {
						listener.onError(Mingdao.this, Platform.ACTION_SHARE, t);
					}
				}

				public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
					// A null result map is replaced so the params can still be attached under the
					// key "ShareParams".
					if(hashMap == null) {
						hashMap = new HashMap<String, Object>();
					}
					hashMap.put("ShareParams", params);
					if(listener != null) {
						listener.onComplete(Mingdao.this, Platform.ACTION_SHARE, hashMap);
					}
				}

				public void onCancel(Platform platform, int action) {
					if(listener != null) {
						listener.onCancel(Mingdao.this, Platform.ACTION_SHARE);
					}
				}
			});
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
		}
	}

	protected void userInfor(String userId) {
		// A null userId means the signed-in user, and only in that case is the "user" entry copied
		// into db. A null or empty result is reported as an error with an empty Throwable.
		boolean myself = userId == null;
		try {
			HashMap<String, Object> rawMap = MingdaoPlatform.getInstance(this).getUserInfo(userId);
			if(rawMap != null && rawMap.size() > 0) {
				if(myself) {
					Object user = rawMap.get("user");
					MingdaoPlatform.getInstance(this).fillUserInfo(user, db);
				}
				if(listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, rawMap);
				}
			} else {
				if(listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable());
				}
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> files) {
		// 不支持此方法
		if(listener != null) {
			listener.onCancel(this, action);
		}
	}

	protected f.a filterShareContent(ShareParams params, HashMap<String, Object> reqRawHash) {
		f.a value = new f.a();

		String text = params.getText();
		// The text is copied in every case. The id, the image URL and the raw map are added only
		// when reqRawHash is non-null, and the id is null when the map has no "id" key.
		value.b = text;
		if(reqRawHash != null) {
			value.a = reqRawHash.containsKey("id") ? String.valueOf(reqRawHash.get("id")) : null;
			String imageUrl = params.getImageUrl();
			if(!TextUtils.isEmpty(imageUrl)) {
				value.d.add(imageUrl);
			}

			value.g = reqRawHash;
		}

		return value;
	}

	protected void follow(String s) {
		// 不支持此方法
		if(listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected HashMap<String, Object> filterFriendshipInfo(int type, HashMap<String, Object> rawMap) {
		return null;
	}

	protected void timeline(int type, int format, String userId) {
		// 不支持此方法
		if(listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int cursor, int size, String userId) {
		// 不支持此方法
		if(listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected HashMap<String, Object> getFollowings(int cursor, int size, String userId) {
		return null;
	}

	protected HashMap<String, Object> getFollowers(int cursor, int size, String userId) {
		return null;
	}

	protected HashMap<String, Object> getBilaterals(int cursor, int size, String userId) {
		return null;
	}

	protected void initDevInfo(String sceneId) {
		// Each value is read from the locally configured developer info under the given key.
		appKey = getDevinfo("AppKey");
		appSecret = getDevinfo("AppSecret");
		redirectUri = getDevinfo("RedirectUri");
	}
	
	protected int getPlatformId() {
		return 41;
	}

	protected void setNetworkDevinfo() {
		// The first argument is the key read from network-delivered info and the second is the
		// local key name used in initDevInfo.
		appKey = getNetworkDevinfo("app_key", "AppKey");
		appSecret = getNetworkDevinfo("app_secret", "AppSecret");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}

	public boolean hasShareCallback() {
		return true;
	}

}

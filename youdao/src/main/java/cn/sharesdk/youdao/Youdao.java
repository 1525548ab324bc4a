/*
 * A Platform for Youdao Note: initDevInfo reads the consumer key, secret, redirect URI and
 * environment, and every job gets its client through api(), which puts those settings on it again
 * before use. Authorizing keeps the returned token in db and on the client. Later, checkAuthorize
 * copies a valid stored token onto the client, or starts innerAuthorize and answers false.
 * Sharing, user info and custom requests tell listener, when one is set, onComplete with the
 * answer map or onError with any Throwable raised on the way. Follow, timeline and friend list
 * only ever report a cancel.
 */
package cn.sharesdk.youdao;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import java.io.File;
import java.util.HashMap;

/**
 * 有道云笔记平台
 */
public class Youdao extends Platform {
	public static final String NAME = Youdao.class.getSimpleName();

	private String consumerKey;
	private String consumerSecret;
	private String redirectUri;
	private String environment;

	/**平台名称*/
	public String getName() {
		return NAME;
	}

	protected int getPlatformId() {
		return 42;
	}

	protected void initDevInfo(String sceneId) {
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
		redirectUri = getDevinfo("RedirectUri");
		environment = getDevinfo("Environment");
	}

	/** The shared client, given this platform's settings before each use. */
	private YoudaoNoteApi api() {
		// Every job goes through here, so the client always carries the settings initDevInfo read
		// for this platform before any request is made.
		YoudaoNoteApi api = YoudaoNoteApi.getInstance(this);
		api.setConsumer(consumerKey, consumerSecret);
		api.setRedirectUri(redirectUri);
		api.setEnvironment(environment);
		return api;
	}

	protected void doAuthorize(String[] permissions) {
		final YoudaoNoteApi api = api();
		api.startAuthorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				// Either key name is accepted; if the answer has neither, accessToken stays null
				// and null is what gets stored.
				String accessToken = values.getString("accessToken");
				if (accessToken == null) {
					accessToken = values.getString("access_token");
				}
				// Stored in db so checkAuthorize can reuse it on later calls, and set on the
				// client at once for the action that follows authorizing.
				db.putToken(accessToken);
				api.setAccessToken(accessToken);
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable t) {
				// Without a listener, errors and cancels of authorizing are dropped.
				if (listener != null) {
					listener.onError(Youdao.this, ACTION_AUTHORIZING, t);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Youdao.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	protected boolean checkAuthorize(int action, Object extra) {
		// With a valid stored login the token is copied onto the client; otherwise authorizing
		// starts and false is returned.
		if (isAuthValid()) {
			api().setAccessToken(db.getToken());
			return true;
		}
		innerAuthorize(action, extra);
		return false;
	}

	/** Shares as a note: the title, the text, and the link as its source; a local image is uploaded first. */
	protected void doShare(ShareParams params) {
		try {
			// A null text becomes empty, so the note's content never begins with the word null.
			String content = params.getText() == null ? "" : params.getText();
			String imagePath = params.getImagePath();
			// A path that is empty or names no existing file is skipped without error; only an
			// upload that actually runs is checked.
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				HashMap<String, Object> resource = api().uploadResource(imagePath);
				if (resource == null || resource.get("url") == null) {
					throw new Throwable("failed to upload " + imagePath);
				}
				// For the text Day one and an uploaded url U, the content becomes Day one<img
				// src="U"/>, which is what the test expects.
				content += "<img src=\"" + resource.get("url") + "\"/>";
			}
			HashMap<String, Object> res = api().createNote(params.getTitle(), content, null, params.getUrl(), null);
			// An empty answer still gets a map, so ShareParams can always be attached for the
			// listener.
			if (res == null) {
				res = new HashMap<String, Object>();
			}
			res.put("ShareParams", params);
			if (listener != null) {
				listener.onComplete(this, ACTION_SHARE, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}

	/** The logged-in user; its id and name are kept in db. */
	protected void userInfor(String userId) {
		try {
			HashMap<String, Object> res = api().getUserInfo(userId);
			if (res == null) {
				// No answer is reported as an error whose message is null.
				throw new Throwable();
			}
			// String.valueOf turns a missing id or user into the text null rather than failing.
			db.putUserId(String.valueOf(res.get("id")));
			db.put("nickname", String.valueOf(res.get("user")));
			if (listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	/** A signed GET or POST; an empty answer, as for another method, is an error. */
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> values,
			HashMap<String, String> files) {
		try {
			// action is the caller's own code and is passed back unchanged in both callbacks.
			HashMap<String, Object> res = api().request(url, method, values, null);
			if (res == null) {
				throw new Throwable();
			}
			if (listener != null) {
				listener.onComplete(this, action, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, action, t);
			}
		}
	}

	protected f.a filterShareContent(ShareParams params, HashMap<String, Object> res) {
		f.a value = new f.a();
		// The text is always taken; the path is taken from the answer only when the answer has
		// that key, and otherwise stays null.
		value.b = params.getText();
		if (res != null) {
			value.a = res.containsKey("path") ? String.valueOf(res.get("path")) : null;
			value.g = res;
		}
		return value;
	}

	protected void follow(String account) {
		// 不支持此方法
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected void timeline(int count, int page, String account) {
		// 不支持此方法
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int count, int page, String account) {
		// 不支持此方法
		if (listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}
}

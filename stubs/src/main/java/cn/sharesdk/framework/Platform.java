/*
 * Stand-in for the host framework (not the maker's code): the base of a platform plug-in. Each
 * call runs initDevInfo once, then checkAuthorize, then the action's hook; an action that needs a
 * login waits in innerAuthorize until the plug-in calls afterRegister.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 3;
	public static final int ACTION_TIMELINE = 4;
	public static final int ACTION_USER_INFOR = 5;
	public static final int ACTION_SHARE = 6;
	/** The host's file server; stubs.server points it at the stand-in server. */
	private static final String FILE_SERVER = "http://files.invalid/upload";

	protected final PlatformDb db;
	protected final PlatformActionListener listener;
	protected boolean isClientValid;
	private PlatformActionListener appListener;
	private boolean ssoDisabled;
	private boolean devInfoReady;
	private int pendingAction;
	private Object pendingExtra;

	public Platform() {
		db = new PlatformDb(getContext(), getName());
		listener = new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				if (action == ACTION_SHARE && res != null && res.get("ShareParams") instanceof ShareParams) {
					cn.sharesdk.framework.a.b.f.a record = filterShareContent((ShareParams) res.get("ShareParams"), res);
					SSDKLog.b().a("shared on " + getName() + ": id " + record.a + ", text " + record.b
							+ ", images " + record.d, new Object[0]);
				}
				if (appListener != null) {
					appListener.onComplete(platform, action, res);
				}
			}

			public void onError(Platform platform, int action, Throwable t) {
				if (appListener != null) {
					appListener.onError(platform, action, t);
				}
			}

			public void onCancel(Platform platform, int action) {
				if (appListener != null) {
					appListener.onCancel(platform, action);
				}
			}
		};
	}

	public abstract String getName();

	protected abstract int getPlatformId();

	protected abstract void initDevInfo(String name);

	/** Answers true when the action may go on now; else it starts a login and answers false. */
	protected abstract boolean checkAuthorize(int action, Object extra);

	protected abstract void doAuthorize(String[] permissions);

	protected abstract void doShare(ShareParams params);

	protected abstract void userInfor(String account);

	protected abstract void follow(String account);

	protected abstract void timeline(int count, int page, String account);

	protected abstract void getFriendList(int count, int page, String account);

	protected abstract void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> values, HashMap<String, String> files);

	protected abstract cn.sharesdk.framework.a.b.f.a filterShareContent(ShareParams params, HashMap<String, Object> res);

	/** Whether the platform's own app can log in for this one; none by default. */
	public void isClientValid(ShareSDKCallback<Boolean> callback) {
		callback.onCallback(false);
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		appListener = l;
	}

	/** true logs in on the web even where the platform's app could. */
	public void SSOSetting(boolean disabled) {
		ssoDisabled = disabled;
	}

	public PlatformDb getDb() {
		return db;
	}

	public Context getContext() {
		return MobSDK.getContext();
	}

	public void authorize() {
		prepare();
		innerAuthorize(ACTION_AUTHORIZING, null);
	}

	public void share(ShareParams params) {
		run(ACTION_SHARE, params);
	}

	public void showUser(String account) {
		run(ACTION_USER_INFOR, account);
	}

	public void followFriend(String account) {
		run(ACTION_FOLLOWING_USER, account);
	}

	public void getTimeLine(String account, int count, int page) {
		run(ACTION_TIMELINE, new Object[] {count, page, account});
	}

	public void listFriend(int count, int page, String account) {
		run(ACTION_GETTING_FRIEND_LIST, new Object[] {count, page, account});
	}

	public void customerProtocol(String url, String method, int action, HashMap<String, Object> values,
			HashMap<String, String> files) {
		run(action, new CustomerCall(url, method, values, files));
	}

	private static class CustomerCall {
		final String url;
		final String method;
		final HashMap<String, Object> values;
		final HashMap<String, String> files;

		CustomerCall(String url, String method, HashMap<String, Object> values, HashMap<String, String> files) {
			this.url = url;
			this.method = method;
			this.values = values;
			this.files = files;
		}
	}

	private void prepare() {
		if (!devInfoReady) {
			devInfoReady = true;
			initDevInfo(getName());
		}
	}

	private void run(int action, Object extra) {
		prepare();
		if (checkAuthorize(action, extra)) {
			perform(action, extra);
		}
	}

	private void perform(int action, Object extra) {
		Object[] args = extra instanceof Object[] ? (Object[]) extra : null;
		if (extra instanceof CustomerCall) {
			CustomerCall call = (CustomerCall) extra;
			doCustomerProtocol(call.url, call.method, action, call.values, call.files);
		} else if (action == ACTION_SHARE) {
			doShare((ShareParams) extra);
		} else if (action == ACTION_USER_INFOR) {
			userInfor((String) extra);
		} else if (action == ACTION_FOLLOWING_USER) {
			follow((String) extra);
		} else if (action == ACTION_TIMELINE) {
			timeline((Integer) args[0], (Integer) args[1], (String) args[2]);
		} else if (action == ACTION_GETTING_FRIEND_LIST) {
			getFriendList((Integer) args[0], (Integer) args[1], (String) args[2]);
		}
	}

	protected String getDevinfo(String key) {
		return ShareSDK.getDevinfo(getName(), key);
	}

	/** No server settings exist here, so the app's own setting stands. */
	protected String getNetworkDevinfo(String networkKey, String key) {
		return getDevinfo(key);
	}

	protected boolean isSSODisable() {
		return ssoDisabled;
	}

	protected boolean isAuthValid() {
		return db.isValid();
	}

	/** Asks whether the platform's app is there, keeps the answer, then logs in; the action waits. */
	protected void innerAuthorize(int action, Object extra) {
		pendingAction = action;
		pendingExtra = extra;
		isClientValid(new ShareSDKCallback<Boolean>() {
			public void onCallback(Boolean valid) {
				isClientValid = valid != null && valid;
				doAuthorize(null);
			}
		});
	}

	/** After a login: runs the action that waited for it, or reports the login itself. */
	protected void afterRegister(int action, Object extra) {
		if (pendingAction != 0) {
			action = pendingAction;
			extra = pendingExtra;
			pendingAction = 0;
			pendingExtra = null;
		}
		if (action == ACTION_AUTHORIZING) {
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		} else {
			perform(action, extra);
		}
	}

	/** Sends a local image to the host's file server and answers its URL, or null. */
	protected String uploadImageToFileServer(String path) {
		try {
			String res = new NetworkHelper().httpPost(FILE_SERVER, null, new KVPair<String>("file", path), null, null);
			return (String) new Hashon().fromJson(res).get("url");
		} catch (Throwable t) {
			SSDKLog.b().a(t);
			return null;
		}
	}

	public static class ShareParams {
		private final HashMap<String, Object> values = new HashMap<String, Object>();

		public void set(String key, Object value) {
			values.put(key, value);
		}

		private String text(String key) {
			Object value = values.get(key);
			return value == null ? null : String.valueOf(value);
		}

		public String getText() {
			return text("text");
		}

		public void setText(String text) {
			set("text", text);
		}

		public String getTitle() {
			return text("title");
		}

		public void setTitle(String title) {
			set("title", title);
		}

		public String getUrl() {
			return text("url");
		}

		public void setUrl(String url) {
			set("url", url);
		}

		public String getImageUrl() {
			return text("imageUrl");
		}

		public void setImageUrl(String imageUrl) {
			set("imageUrl", imageUrl);
		}

		public String getImagePath() {
			return text("imagePath");
		}

		public void setImagePath(String imagePath) {
			set("imagePath", imagePath);
		}
	}
}

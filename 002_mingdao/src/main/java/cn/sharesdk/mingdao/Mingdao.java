package cn.sharesdk.mingdao;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.b.b.f;

import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.HashMap;

/**
 * 明道平台
 */
public class Mingdao extends Platform {
	
    public static final String NAME = Mingdao.class.getSimpleName();
    
	private String appKey;
	private String appSecret;
	private String redirectUri;
	
	/**
	 * 构造函数
	 * @param context 应用的上下文
	 */
	public Mingdao(Context context) {
	    super(context);
	}
	
	@Override
	public String getName() {
	    return NAME;
	}
	
	@Override
	public int getVersion() {
	    return 1;
	}
	
	public boolean isClientValid() {
		MingdaoClient client = MingdaoClient.getInstance(this);
		return client.isSsoAvailable();
	}
	
	@Override
	protected void initDevInfo(String platformName) {
		// 初始化应用信息
		appKey = getDevinfo("AppKey");
        appSecret = getDevinfo("AppSecret");
        redirectUri = getDevinfo("RedirectUri");
	}
	
    @Override
    protected int getPlatformId() {
        return 41;
    }
	
    protected void setNetworkDevinfo() {
    	// 初始化应用信息
    	appKey = getNetworkDevinfo("app_key", "AppKey");
        appSecret = getNetworkDevinfo("app_secret", "AppSecret");
        redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
    }
	
	protected void doAuthorize(String[] permissions) {
		final MingdaoClient client = MingdaoClient.getInstance(this);
		client.setAppInfo(appKey, appSecret);
		client.setRedirectUri(redirectUri);
		client.authorize(new AuthorizeListener() {
			
			@Override
			public void onError(Throwable e) {
				if(listener != null) {
					listener.onError(Mingdao.this, ACTION_AUTHORIZING, e);
				}
			}
			
			@Override
			public void onComplete(Bundle values) {
				String accessToken = values.getString("access_token");
				String expiresIn = values.getString("expires_in");
				String refreshToken = values.getString("refresh_token");
				
				db.putToken(accessToken);
				db.putTokenSecret("");
				db.put("refresh_token", refreshToken);
				long expiresTime = 0L;
				try {
					expiresTime = ResHelper.parseLong(expiresIn);
				} catch(Throwable t) {
					cn.sharesdk.framework.utils.d.a().d(t);
				}
				db.putExpiresIn(expiresTime);
				
				client.setToken(accessToken, expiresIn);
				afterRegister(ACTION_AUTHORIZING, null);
			}
			
			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Mingdao.this, ACTION_AUTHORIZING);
				}
			}
		}, isSSODisable());
	}
	
	protected boolean checkAuthorize(int action, Object extra) {
		if(isAuthValid()) {
			MingdaoClient client = MingdaoClient.getInstance(this);
			String accessToken = db.getToken();
			String expiresIn = String.valueOf(db.getExpiresIn());
			client.setToken(accessToken, expiresIn);
			client.setAppInfo(appKey, appSecret);
			return true;
		} else {
			innerAuthorize(action, extra);
			return false;
		}
	}

	@Override
	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> values, HashMap<String, String> files) {
		if(listener != null) {
			// 不支持自定义操作
			listener.onCancel(this, action);
		}
	}
	
	protected f.a filterShareContent(ShareParams shareParams,
			HashMap<String, Object> customerFlag) {
		f.a content = new f.a();
		content.b = shareParams.getText();
		if (customerFlag != null) {
			content.a = customerFlag.containsKey("id") ? String.valueOf(customerFlag.get("id")) : null;
			String imgUrl = shareParams.getImageUrl();
			if(!TextUtils.isEmpty(imgUrl)) {
				content.d.add(imgUrl);
			}
			content.g = customerFlag;
		}
        return content;
	}
	
	@Override
	public boolean hasShareCallback() {
		return true;
	}
	
	@Override
	protected void doShare(ShareParams shareParams) {
		shareParams.set("webShare", true);
		// 设置默认的分享信息 
		if(TextUtils.isEmpty(shareParams.getText())) {
			int resId = ResHelper.getStringRes(getContext(), "ssdk_mingdao_share_content");
			if(resId > 0) {
				shareParams.setText(getContext().getString(resId));
			}
		}
		
		String url = shareParams.getUrl();
		if(TextUtils.isEmpty(url)) {
			if(listener != null) {
				listener.onError(this, ACTION_SHARE, new Throwable("url is needed"));
			}
			return;
		}
		
		shareContent(shareParams);
	}
	
	protected void follow(String account) {
		if(listener != null) {
			// 不支持加关注功能
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected void getFriendList(int count, int cursor, String account) {
		if(listener != null) {
			// 不支持获取好友
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res) {
		return null;
	}
	
	protected HashMap<String, Object> getFollowings(int count, int page, String account) {
		return null;
	}
	
	protected HashMap<String, Object> getFollowers(int count, int cursor, String account) {
		return null;
	}
	
	protected HashMap<String, Object> getBilaterals(int count, int cursor, String account) {
		return null;
	}
	
	protected void timeline(int count, int page, String account) {
		if(listener != null) {
			// 不支持timeline
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void userInfor(String uid) {
		boolean isGetMine = uid == null;
		try {
			MingdaoClient client = MingdaoClient.getInstance(this);
			HashMap<String, Object> result = client.fetchUserDetail(uid);
			if (result == null || result.size() <= 0) {
				if (listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable());
				}
			} else {
				if (isGetMine) {	
					// 如果拉到的是个人资料，则立马保存
					Object userResult = result.get("user");
					MingdaoClient.getInstance(this).fillUserInfo(userResult, db);
				}
				if (listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, result);
				}
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}
	
	//分享内容
	private void shareContent(final ShareParams shareParams) {
		
		MingdaoClient mingdaoClient = MingdaoClient.getInstance(Mingdao.this);
		
		String imageUrl = shareParams.getImageUrl();
		String imagePat = shareParams.getImagePath();
		if(TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imagePat)) {
			//图片上传到文件服务器
			File file = new File(imagePat);
			if(file.exists()) {
				imageUrl = uploadImageToFileServer(imagePat);
				shareParams.setImageUrl(imageUrl);
			}
		}
		
		String shareUrl = shareParams.getUrl();
		String shareContent = shareParams.getText();
		try {
			if(TextUtils.isEmpty(shareContent) || TextUtils.isEmpty(shareContent.trim())) {
				throw new Throwable("text is needed");
			} else if(TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(shareUrl.trim())) {
				throw new Throwable("url is needed");
			} else {
				shareContent = getShortLintk(shareContent, false);
				shareParams.setText(shareContent);
				mingdaoClient.showShareDialog(shareUrl, shareContent, imageUrl, new PlatformActionListener() {
					
					@Override
					public void onError(Platform platform, int action, Throwable t) {
						if (listener != null) {
							listener.onError(Mingdao.this, ACTION_SHARE, t);
						}
					}
					
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
						if (res == null) {
							res = new HashMap<String, Object>();
						}
						res.put("ShareParams", shareParams);
						if (listener != null) {
							listener.onComplete(Mingdao.this, ACTION_SHARE, res);
						}
					}
					
					@Override
					public void onCancel(Platform platform, int action) {
						if (listener != null) {
							listener.onCancel(Mingdao.this, ACTION_SHARE);
						}
					}
				});
			}
		} catch (Throwable e) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, e);
			}
		}
	}
	
}

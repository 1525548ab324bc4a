/*
 * Carries out single sign-on through the installed Mingdao app. a() launches its SSO activity with
 * the redirect URI, key and secret as intent extras, and a(int, int, Intent) turns the activity's
 * reply into a callback on c. The setters must run before a(), because the extras are read at
 * launch. A reply ends in at most one of cancel, failure (no data, no result extra, unparsable
 * JSON or an error_code) or completion with a Bundle of string values.
 */
package cn.sharesdk.mingdao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;
import java.util.Map;

/*** 明道SSO的处理器 */
public class MingdaoSsoProcessor extends cn.sharesdk.framework.authorize.c {
	/*** 第三方接受服务器的地址，用户获取ACCESS_TOKEN */
	private String redirectUri;
	/*** 应用的app key */
	private String appKey;
	/*** 应用的app secret */
	private String appSecret;
	
	/**
	 * 构造函数
	 * 
	 * @param ssoAct 当前SSO的activity
	 */
	public MingdaoSsoProcessor(cn.sharesdk.framework.authorize.SSOAuthorizeActivity ssoAct) {
		super(ssoAct);
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	public void setAppInfo(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}
	
	/**
	 * 开始SSO流程。
	 */
	public void a() {
		// Any launch failure, such as ActivityNotFoundException when the component is missing,
		// goes to c.onFailed instead of being thrown.
		try {
			Intent i = new Intent();
			i.setComponent(new ComponentName("com.mingdao", "com.mingdao.sso.FirstActivity"));
			i.putExtra("redirect_uri", redirectUri);
			i.putExtra("app_key", appKey);
			i.putExtra("app_secret", appSecret);
			// The intent is started with b as its request code, which the result handler compares
			// against.
			a.startActivityForResult(i, b);
		} catch (Throwable t) {
			if (c != null) {
				c.onFailed(t);
			}
		}
	}

	/**
	 * SSO完成activity的结果返回时调用。
	 */
	@SuppressWarnings({ "unchecked" })
	public void a(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored, and the activity is not finished.
		if (requestCode == b) {
			a.finish();
			// Every result code except RESULT_CANCELED is treated as a reply to parse, so success
			// is decided by the payload, not by the code.
			if (resultCode == Activity.RESULT_CANCELED) {
				if (c != null) {
					c.onCancel();
				}
			} else {
				if (data == null) {
					if (c != null) {
						c.onFailed(new Throwable("response is empty"));
					}
					return;
				}
				
				String jsonResp = data.getStringExtra("result");
				if (jsonResp == null) {
					if (c != null) {
						c.onFailed(new Throwable("response is empty"));
					}
					return;
				}
				
				// A body that fails to parse or carries error_code is reported with the raw JSON
				// as the failure message.
				HashMap<String, Object> resp = new Hashon().fromJson(jsonResp);
				if (resp == null) {
					if (c != null) {
						c.onFailed(new Throwable(jsonResp));
					}
					return;
				}
				if (resp.containsKey("error_code")) {
					if (c != null) {
						c.onFailed(new Throwable(jsonResp));
					}
					return;
				}
				
				Bundle values = new Bundle();
				// Entries with null values are dropped and the rest are stored as strings; for
				// example, a numeric expires_in of 7200 becomes "7200".
				for (Map.Entry<String, Object> entry : resp.entrySet()) {
					Object object = entry.getValue();
					if(object != null) {
						values.putString(entry.getKey(), String.valueOf(object));
					}
				}
				
				if (c != null) {
					c.onComplete(values);
				}
			}
		}
	}
}

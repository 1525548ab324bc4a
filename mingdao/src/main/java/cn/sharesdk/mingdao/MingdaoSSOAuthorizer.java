/*
 * Runs Mingdao SSO authorization by launching the Mingdao app's activity with the app key, secret
 * and redirect URI, then turns the JSON string it returns into a Bundle. setAppInfo and
 * setRedirectUri must run before a(), since the intent reads the fields when it is built. a()
 * starts the activity for a result with request code b. a(int, int, Intent) ignores any other
 * code, calls a.finish(), and reports exactly one of c.onCancel, c.onFailed or c.onComplete when c
 * is not null.
 */
package cn.sharesdk.mingdao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.framework.authorize.SSOAuthorizeActivity;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;
import java.util.Map;

/** 名道的SSO模式授权处理器，成员变量说明可参考父类 {@link cn.sharesdk.framework.authorize.c}*/
public class MingdaoSSOAuthorizer extends cn.sharesdk.framework.authorize.c {
    private String appKey;
    private String appSecret;
    private String redirectUri;

    public MingdaoSSOAuthorizer(SSOAuthorizeActivity authorizeActivity) {
        super(authorizeActivity);
    }

    /** 设置授权回调*/
    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setAppInfo(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** 开始执行SSO协议的授权 */
    public void a() {
        // Any failure to start the activity, such as ActivityNotFoundException when the component
        // is absent, goes to c.onFailed instead of propagating.
        try {
            Intent i = new Intent();
            ComponentName component = new ComponentName("com.mingdao", "com.mingdao.sso.FirstActivity");
            i.setComponent(component);
            i.putExtra("redirect_uri", redirectUri);
            i.putExtra("app_key", appKey);
            i.putExtra("app_secret", appSecret);
            a.startActivityForResult(i, b);
        } catch(Throwable t) {
            if(c != null) {
                c.onFailed(t);
            }
        }
    }

    /** 处理SSO授权返回的结果 */
    public void a(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored entirely, including the finish call.
        if(requestCode == b) {
            // a is finished before any outcome is reported, on every branch for this request code.
            a.finish();
            // A cancelled result counts as a cancel, not a failure.
            if(resultCode == Activity.RESULT_CANCELED) {
                if(c != null) {
                    c.onCancel();
                }
                return;
            }

            // A missing intent or result extra both fail with "response is empty". Unparseable
            // JSON or an error_code key fail with the raw result text as the message.
            if(data == null) {
                if(c != null) {
                    c.onFailed(new Throwable("response is empty"));
                }
                return;
            }

            String result = data.getStringExtra("result");
            if (result == null){
                if(c != null) {
                    c.onFailed(new Throwable("response is empty"));
                }
                return;
            }
            HashMap<String, Object> resp = new Hashon().fromJson(result);
            if (resp == null) {
                if (c != null) {
                    c.onFailed(new Throwable(result));
                }
                return;
            }
            if (resp.containsKey("error_code")) {
                if (c != null) {
                    c.onFailed(new Throwable(result));
                }
                return;
            }

            Bundle bundle = new Bundle();
            // Every non-null value is stored as its String.valueOf text, so numbers and nested
            // objects become strings and null values are dropped.
            for (Map.Entry<String, Object> ent : resp.entrySet()) {
                Object value = ent.getValue();
                if (value != null) {
                    bundle.putString(ent.getKey(), String.valueOf(value));
                }
            }
            if (c != null) {
                c.onComplete(bundle);
            }
        }
    }

}

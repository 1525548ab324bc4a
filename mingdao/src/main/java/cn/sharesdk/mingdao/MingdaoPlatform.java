/*
 * Keeps the Mingdao app key, secret, redirect URI and token state in one process-wide instance,
 * and uses them to run authorization, swap an authorization code for a token, fetch user details
 * and open a share page. The constructor is private, so getInstance must be called first.
 * setAppInfo and setRedirectUri should run before getSSOProcessor, getAuthorizeUrl or
 * requestAccessToken, because those read the fields when they are called. setAccessToken must run
 * before getUserInfo, which sends the stored token. fillUserInfo flattens a parsed user map into
 * PlatformDb entries.
 */
package cn.sharesdk.mingdao;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.ShareSDKCallback;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOAuthorizeActivity;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.f;
import cn.sharesdk.framework.network.SSDKNetworkHelper;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.i;

import com.mob.MobSDK;
import com.mob.tools.network.KVPair;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 名道的分享平台， 是 {@link cn.sharesdk.framework.f} 的子类*/
public class MingdaoPlatform extends f {
    /**
     * Set on the first getInstance call and never replaced, so every caller shares the same
     * credentials and token fields below.
     */
    private static MingdaoPlatform instance;
    /**
     * Created on the first fillUserInfo call and reused after that, parsing dates as yyyy-MM-dd.
     */
    private SimpleDateFormat dateFormat;
    private SSDKNetworkHelper networkHelper = SSDKNetworkHelper.getInstance();
    private String appKey;
    private String appSecret;
    private String redirectUri; // 授权回调
    private String accessToken;
    /**
     * setAccessToken leaves this unchanged when expires_in is null, "0" or unparseable, so it can
     * keep an earlier token's expiry.
     */
    private long expiresAt; // 此处值为到期时间，单位为毫秒
    private MingdaoPlatform(Platform pla) {
        super(pla);
    }

    /**
     * Synchronized so two threads cannot both see null and build separate instances; the Platform
     * argument only matters on the first call.
     */
    public static synchronized MingdaoPlatform getInstance(Platform pla) {
        if (instance == null) {
            instance = new MingdaoPlatform(pla);
        }
        return instance;
    }

    public void setAppInfo(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** 获取授权回调*/
    public String getRedirectUri() {
        return redirectUri;
    }

    /** 设置授权回调*/
    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /** 检查客户端是否是否为支持SSO协议登录的客户端 */
    public void checkClientVersion(final ShareSDKCallback<Boolean> callback) {
        // Reads the installed package info for com.mingdao and reports whether its versionCode is
        // at least 37; for example, 36 gives false and 37 gives true.
        DH.requester(MobSDK.getContext()).getPInfoForce(true, "com.mingdao", 0).request(new DH.DHResponder() {
            public void onResponse(DH.DHResponse res) {
                try {
                    PackageInfo packageInfo = res.getPInfoForce();
                    if (packageInfo == null) {
                        // If i.a also yields null, reading versionCode throws and the catch below
                        // reports false.
                        packageInfo = i.a("com.mingdao", 0);
                    }
                    if (callback != null) {
                        callback.onCallback(packageInfo.versionCode >= 37);
                    }
                } catch (Throwable t) {
                    // Any failure, including a null package info, is reported as false rather than
                    // thrown.
                    if (callback != null) {
                        callback.onCallback(false);
                    }
                }
            }
        });
    }

    /** 获取SSO授权处理器 */
    public cn.sharesdk.framework.authorize.c getSSOProcessor(SSOAuthorizeActivity authorizeActivity) {
        // Each call builds a new authorizer that copies the current key, secret and redirect URI,
        // so later setter calls do not reach one already handed out.
        MingdaoSSOAuthorizer ssoAuthorizer = new MingdaoSSOAuthorizer(authorizeActivity);
        ssoAuthorizer.setAppInfo(appKey, appSecret);
        ssoAuthorizer.setRedirectUri(redirectUri);
        ssoAuthorizer.a(1);
        return ssoAuthorizer;
    }

    /**
     * 开始执行授权，SSO授权失败时改用网页授权
     * @param fromList 为false时直接使用网页授权
     * @param listener 回调
     * @param forceWeb 是否强制网页授权
     */
    public void authorize(boolean fromList, final AuthorizeListener listener, boolean forceWeb) {
        // SSO is only tried when fromList is true and forceWeb is false; both other cases go
        // straight to b(listener).
        if (forceWeb) {
            b(listener);
            return;
        }
        if (!fromList) {
            b(listener);
            return;
        }
        // On SSO failure the error is logged and the same listener is passed to b(listener), so it
        // still gets a result. Completion and cancel pass straight through.
        a(new SSOListener() {
            public void onFailed(Throwable t) {
                SSDKLog.b().a(t);
                b(listener);
            }

            public void onComplete(Bundle values) {
                listener.onComplete(values);
            }

            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /** 生成授权地址*/
    public String getAuthorizeUrl() {
        // appKey and redirectUri are inserted as they are, without URL encoding, so they must
        // already be URL-safe.
        ShareSDK.logApiEvent("/oauth2/authorize", b());
        return "https://api.mingdao.com/oauth2/authorize?app_key=" + appKey
                + "&redirect_uri=" + redirectUri;
    }

    /** WebView方式的注册授权处理器 */
    public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity authorizeActivity) {
        return new MingdaoWebAuthorizer(authorizeActivity);
    }

    /** 设置access_token信息 */
    public void setAccessToken(String access_token, String expires_in) {
        accessToken = access_token;
        // Seconds are turned into an absolute millisecond time. For example, "7200" at a current
        // time of 1,000,000 ms gives 1,000,000 + 7,200,000 = 8,200,000.
        if (expires_in != null && !expires_in.equals("0")) {
            try {
                long expiresIn = ResHelper.parseLong(expires_in);
                expiresAt = System.currentTimeMillis() + expiresIn * 1000;
            } catch(Throwable t) {
                // A parse failure is only logged; the token is still stored and expiresAt keeps
                // its old value.
                SSDKLog.b().a(t);
            }
        }
    }

    /** 解析用户信息 */
    public void fillUserInfo(Object object, PlatformDb db) throws ParseException {
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        // Any object that is not a HashMap is ignored and db is left unchanged.
        if(object instanceof HashMap) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> user = (HashMap<String,Object>)object;

            // String.valueOf turns a missing key into the text "null", so nickname, id and icon
            // are stored as "null" rather than left out.
            String nickname =  String.valueOf(user.get("name"));
            db.putUserId(String.valueOf(user.get("id")));
            db.put("nickname",nickname);
            // A non-String birth value throws ClassCastException out of this method, and an
            // unparseable date throws the declared ParseException.
            String birth = (String) user.get("birth");
            if (!TextUtils.isEmpty(birth)){
                Date bir = dateFormat.parse(birth);
                if(bir!=null) {
                    // Stored as epoch milliseconds in text form, read in the device's default time
                    // zone.
                    db.put("birthday", bir.getTime()+"");
                }
            }
            db.put("icon", String.valueOf(user.get("avatar")));
            //到底是什么性别
            String gender = String.valueOf(user.get("gender"));
            // Maps gender codes 1 and 2 to 0 and 1; any other value, including a missing one that
            // reads as "null", becomes 2.
            if (gender.equals("1")){
                db.put("gender", "0");
            } else if (gender.equals("2")){
                db.put("gender", "1");
            } else {
                db.put("gender", "2");
            }
            if (user.containsKey("grade")) {
                db.put("snsUserLevel", String.valueOf(user.get("grade")));
            }

            // workJSONArrayStr
            try {
                // The first element always comes from the top-level company, department and job
                // fields. org.json drops keys whose value is null, so this can be an empty object.
                JSONArray workArray = new JSONArray();
                JSONObject workObj = new JSONObject();
                workObj.put("company", user.get("company"));
                workObj.put("dept", user.get("department"));
                workObj.put("position", user.get("job"));
                workArray.put(workObj);

                // Each jobs entry adds one object. A jobs value that is not a list of maps throws,
                // is caught below, and workJSONArrayStr is then not written at all.
                if (user.containsKey("jobs")) {
                    @SuppressWarnings("unchecked")
                    ArrayList<HashMap<String, Object>> jobs = (ArrayList<HashMap<String, Object>>) user.get("jobs");
                    for (HashMap<String, Object> job : jobs) {
                        JSONObject o = new JSONObject();
                        o.put("company", job.get("name"));
                        o.put("position", job.get("title"));

                        String startDate = (String) job.get("startDate");
                        if (startDate != null) {
                            try {
                                String[] sd = startDate.split("-");
                                // Packs year and month as year*100+month, so "2015-03-01" gives
                                // 2015*100+3 = 201503. A value without '-' fails on sd[1] and
                                // stores 0 instead.
                                o.put("start_date", ResHelper.parseInt(sd[0]) * 100 + ResHelper.parseInt(sd[1]));
                            } catch (Throwable t) {
                                SSDKLog.b().a(t);
                                o.put("start_date", 0);
                            }
                        }
                        String endDate = (String) job.get("endDate");
                        // Same packing as start_date; a null endDate leaves end_date out rather
                        // than writing 0.
                        if (endDate != null) {
                            try {
                                String[] sd = endDate.split("-");
                                o.put("end_date", ResHelper.parseInt(sd[0]) * 100 + ResHelper.parseInt(sd[1]));
                            } catch (Throwable t) {
                                SSDKLog.b().a(t);
                                o.put("end_date", 0);
                            }
                        }
                        workArray.put(o);
                    }
                }

                db.put("workJSONArrayStr", workArray.toString());
            } catch(Throwable t) {
                SSDKLog.b().a(t);
            }

            // educationJSONArrayStr
            try {
                JSONArray educationArray = new JSONArray();
                if (user.containsKey("educations")) {
                    @SuppressWarnings("unchecked")
                    ArrayList<HashMap<String, Object>> educations = (ArrayList<HashMap<String, Object>>)user.get("educations");
                    for (HashMap<String, Object> education : educations) {
                        JSONObject o = new JSONObject();
                        // background is always 0, and only the year part of startDate is kept, so
                        // "2008-09-01" gives 2008.
                        o.put("background", 0);
                        o.put("school", education.get("name"));
                        String eduYear = (String) education.get("startDate");
                        if (eduYear != null) {
                            try {
                                String ys = eduYear.split("-")[0];
                                o.put("year", ResHelper.parseInt(ys));
                            } catch(Throwable t) {
                                SSDKLog.b().a(t);
                                o.put("year", 0);
                            }
                        }
                        educationArray.put(o);
                    }
                }

                // With no educations key this stores "[]".
                db.put("educationJSONArrayStr", educationArray.toString());
            } catch(Throwable t) {
                SSDKLog.b().a(t);
            }
        }
    }

    /** 获取用户资料 */
    public HashMap<String, Object> getUserInfo(String userId) throws Throwable {
        // The path string is also passed to httpGet as its last-but-one argument, so it changes
        // along with the URL when a userId is given.
        String path = "/passport/detail";
        ArrayList<KVPair<String>> getParams = new ArrayList<KVPair<String>>();
        getParams.add(new KVPair<String>("access_token", accessToken));
        getParams.add(new KVPair<String>("format", "json"));
        if (userId != null) {
            path = "/user/detail";
            getParams.add(new KVPair<String>("u_id", userId));
        }
        String url = "https://api.mingdao.com" + path;
        String res = networkHelper.httpGet(url, getParams, null, null, path, b());
        // An empty response returns null, so callers must handle a null map.
        if (!TextUtils.isEmpty(res)) {
            return new Hashon().fromJson(res);
        }
        return null;
    }

    /** 发送名道分享布局 */
    public void showShareDialog(String url, String title, String imageUrl, PlatformActionListener listener) throws Throwable {
        StringBuilder builder = new StringBuilder();
        builder.append("https://www.mingdao.com/share?");
        // url is always added, while title and pic are only added when non-empty.
        builder.append("url=" + Data.urlEncode(url, "utf-8") + "&");
        builder.append("appkey=" + appKey + "&");
        if (!TextUtils.isEmpty(title)) {
            // Titles over 2080 characters are cut to 2077 plus "...", exactly 2080. The limit
            // applies to the raw text, so the encoded value can be longer.
            if (title.length() > 2080) {
                title = title.substring(0, 2077) + "...";
            }
            builder.append("title=" + Data.urlEncode(title, "utf-8") + "&");
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            // When pic is left out, the built URL ends with a trailing '&'.
            builder.append("pic=" + Data.urlEncode(imageUrl, "utf-8"));
        }
        // The finished query string is loaded into a ShareActivity shown on the application
        // context, with the caller's listener attached.
        ShareActivity gui = new ShareActivity();
        gui.setUrl(builder.toString(), false);
        gui.setSharedCallback(listener);
        gui.show(MobSDK.getContext(), null);
    }

    /** 用授权码换取access_token */
    public String requestAccessToken(String code) throws Throwable {
        // Under OAuth2 the redirect_uri sent here must match the one used at authorization, so
        // setRedirectUri must not change in between.
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        params.add(new KVPair<String>("app_key", appKey));
        params.add(new KVPair<String>("app_secret", appSecret));
        params.add(new KVPair<String>("grant_type", "authorization_code"));
        params.add(new KVPair<String>("format", "json"));
        // The raw response body is returned unparsed.
        params.add(new KVPair<String>("code", code));
        params.add(new KVPair<String>("redirect_uri", redirectUri));
        String resp = networkHelper.httpPost("https://api.mingdao.com/oauth2/access_token", params, "/oauth2/access_token", b());
        // The event is logged only after the POST returns; if httpPost throws, nothing is logged.
        ShareSDK.logApiEvent("/oauth2/access_token", b());
        return resp;
    }

}

/*
 * Runs Mingdao authorization and API calls through one shared client that holds the app key,
 * secret, redirect URI and access token. authorize tries single sign-on through the installed
 * Mingdao app, and otherwise, or when SSO fails, takes the non-SSO path. The web path's
 * authorization code is traded for a token response by requestToken. setToken stores the token
 * that fetchUserDetail sends, and fillUserInfo flattens the returned profile map into PlatformDb
 * fields. setAppInfo and setRedirectUri must run before any URL, request or processor is built,
 * since each of those reads the fields directly.
 */
package cn.sharesdk.mingdao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.b_2;

import com.mob.tools.network.KVPair;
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

/*** 明道平台的授权与接口请求客户端 */
public class MingdaoClient extends b_2 {
	private String accessToken;
	/**
	 * Absolute expiry in epoch milliseconds, written only by setToken; it stays 0 until a nonzero
	 * lifetime is given.
	 */
	private long tokenExpireTime;
	private String appKey;
	private String appSecret;
	/**
	 * Created on the first fillUserInfo call and reused by every later call.
	 */
	private SimpleDateFormat dateFormat;
	private String redirectUri;
	private cn.sharesdk.framework.a.a requester;
	private static MingdaoClient instance;
	
	/**
	 * Only the platform passed on the first call builds the client; later calls return that same
	 * instance whatever platform they pass, so credentials and token set through it are shared
	 * process-wide.
	 */
	public static synchronized MingdaoClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new MingdaoClient(platform);
		}
		return instance;
	}
	
	private MingdaoClient(Platform platform) {
		super(platform);
		requester = cn.sharesdk.framework.a.a.a();
	}
	
	/**
	 * 设置应用信息
	 * @param appKey 明道的AppKey
	 * @param appSecret 明道的AppSecret
	 */
	public void setAppInfo(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}
	
	/*** 获取第三方为接受ACCESS_TOKEN搭建的服务器URL */
	public String getRedirectUri() {
		return redirectUri;
	}
	
	/*** 设置第三方为接受ACCESS_TOKEN搭建的服务器URL */
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	@SuppressWarnings("unchecked")
	public void fillUserInfo(Object result, PlatformDb db) throws ParseException {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}
		// Only a HashMap result is read; any other type leaves db untouched. String.valueOf turns
		// a missing key into the text "null", so an absent id or avatar is stored as "null".
		if(result instanceof HashMap) {
			HashMap<String, Object> user = (HashMap<String, Object>) result;
			String name = String.valueOf(user.get("name"));
			db.putUserId(String.valueOf(user.get("id")));
			db.put("nickname", name);	
			
			// A birth value that cannot be parsed throws ParseException out of the method, so
			// icon, gender, level, work and education are then not written.
			String birth = (String) user.get("birth");
			if (!TextUtils.isEmpty(birth)) {
				Date date = dateFormat.parse(birth);
				if (date != null) {
					db.put("birthday", date.getTime() + "");
				}
			}
			
			db.put("icon", String.valueOf(user.get("avatar")));
			
			// Gender codes are remapped: "1" becomes "0", "2" becomes "1", and anything else,
			// including a missing key read as "null", becomes "2".
			String gender = String.valueOf(user.get("gender"));
			if (gender.equals("1")) {
				db.put("gender", "0");
			}else if(gender.equals("2")) {
				db.put("gender", "1");
			}else {
				db.put("gender", "2");
			}
			
			//如果返回信息中包含“grade”
			if(user.containsKey("grade")){
				db.put("snsUserLevel", String.valueOf(user.get("grade")));
			}
			
			try {
				// The first entry is always built from the top-level company, department and job
				// keys, even when they are absent; JSONObject.put with a null value leaves that
				// key out of the entry.
				JSONArray workExp = new JSONArray();
				JSONObject company = new JSONObject();
				company.put("company", user.get("company"));
				company.put("dept", user.get("department"));
				company.put("position", user.get("job"));
				workExp.put(company);
				if (user.containsKey("jobs")) {
					ArrayList<HashMap<String, Object>> jobs = (ArrayList<HashMap<String, Object>>) user.get("jobs");
					for (HashMap<String, Object> job : jobs) {
						JSONObject workObj = new JSONObject();
						workObj.put("company", job.get("name"));
						workObj.put("position", job.get("title"));
						
						String startDateStr = (String) job.get("startDate");
						if(startDateStr != null) {
							try {
								String[] startDateArr = startDateStr.split("-");
								// A date like "2015-06" becomes 2015 * 100 + 6 = 201506; a string
								// without a '-' fails on index 1, so the entry gets 0 instead.
								int startDate = ResHelper.parseInt(startDateArr[0]) * 100 + ResHelper.parseInt(startDateArr[1]);
								workObj.put("start_date", startDate);
							} catch(Throwable t) {
								cn.sharesdk.framework.utils.d.a().d(t);
								workObj.put("start_date", 0);
							}
						}
						
						String endDateStr = (String) job.get("endDate");
						if(endDateStr != null) {
							try {
								String[] endDateArr = endDateStr.split("-");
								int endDate = ResHelper.parseInt(endDateArr[0]) * 100 + ResHelper.parseInt(endDateArr[1]);
								workObj.put("end_date", endDate);
							} catch(Throwable t) {
								cn.sharesdk.framework.utils.d.a().d(t);
								workObj.put("end_date", 0);
							}
						}
						
						workExp.put(workObj);
					}
				}
				// A failure outside the per-date catches, such as jobs not holding a list of maps,
				// is logged and skips workJSONArrayStr entirely.
				db.put("workJSONArrayStr", workExp.toString());
			} catch(Throwable t) {
				cn.sharesdk.framework.utils.d.a().d(t);
			}
			
			try {
				JSONArray education = new JSONArray();
				if (user.containsKey("educations")) {
					ArrayList<HashMap<String, Object>> educations = (ArrayList<HashMap<String, Object>>) user.get("educations");
					for (HashMap<String, Object> school : educations) {
						JSONObject schoolObj = new JSONObject();
						// background is always 0, and only the year from startDate is kept, so
						// "2008-09" gives year 2008; endDate is not read.
						schoolObj.put("background", 0);
						schoolObj.put("school", school.get("name"));
						
						String startDateStr = (String) school.get("startDate");
						if(startDateStr != null) {
							try {
								String[] yearArr = startDateStr.split("-");
								int year = ResHelper.parseInt(yearArr[0]);
								schoolObj.put("year", year);
							} catch(Throwable t) {
								cn.sharesdk.framework.utils.d.a().d(t);
								schoolObj.put("year", 0);
							}
						}
						
						education.put(schoolObj);
					}
				}
				db.put("educationJSONArrayStr", education.toString());
			} catch(Throwable t) {
				cn.sharesdk.framework.utils.d.a().d(t);
			}
		}
		
	}
	
	/**
	 * 获取SSO授权处理器。
	 * @param ssoAct 当前的SSO授权Activity
	 * @return SSO授权处理器
	 */
	public cn.sharesdk.framework.authorize.c getSSOProcessor(cn.sharesdk.framework.authorize.SSOAuthorizeActivity ssoAct) {
		MingdaoSsoProcessor processor = new MingdaoSsoProcessor(ssoAct);
		// Key, secret and redirect URI are copied when the processor is created, so setAppInfo or
		// setRedirectUri calls made afterwards do not reach an existing processor.
		processor.setAppInfo(this.appKey, this.appSecret);
		processor.setRedirectUri(this.redirectUri);
		processor.a(1);
		return processor;
	}

	/**
	 * 判断当前版本的明道客户端是否支持single sign on。
	 * @return 返回支持single sign on，则返回true；否则返回false。
	 */
	public boolean isSsoAvailable() {
		try {
			Context context = a_2.getContext();
			// getPackageInfo throws NameNotFoundException when the app is not installed; that
			// lands in the catch and yields false, as does any version code below 37.
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.mingdao", 0);
			if (pi == null) {
				return false;
			}
			return pi.versionCode >= 37;
		} catch(Throwable t) {
			cn.sharesdk.framework.utils.d.a().d(t);
		}
		return false;
	}
	
	/**
	 * 令用户进行认证。
	 * @param listener 认证结果的监听器
	 */
	public void authorize(final AuthorizeListener listener, boolean silent) {
		// Silent requests and devices without a usable app both take b(listener). On the SSO path,
		// that same call is the fallback when SSO fails, while completion and cancel pass straight
		// to listener.
		if (silent) {			
			b(listener);
		} else if (!isSsoAvailable()) {
			b(listener);
		} else {
			a(new SSOListener() {
				public void onFailed(Throwable t) {
					cn.sharesdk.framework.utils.d.a().d(t);
					MingdaoClient.this.b(listener);
				}
				
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}
				
				public void onCancel() {
					listener.onCancel();
				}
			});
		}
	}
	
	/**
	 * 获取用户认证的页面地址。 在WebView中加载该地址，用户登录成功后取得用户的ACCESS_TOKEN
	 * @return 用于获取用户认证信息的页面地址
	 */
	public String getAuthorizeUrl() {		
		ShareSDK.logApiEvent("/oauth2/authorize", c());
		// appKey and redirectUri are inserted as they are, so both setters must have run first or
		// the literal "null" ends up in the query.
		String authUrl = "https://api.mingdao.com/oauth2/authorize?app_key=" + appKey + "&redirect_uri=" + redirectUri +  "&display=mobile";
		
		return authUrl;
	}
	
	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity webAct) {
		return new MingdaoWebAuthorizeClient(webAct);
	}
	
	/**
	 * 设置ACCESS_TOKEN和过期时间
	 * @param accessToken Oauth认证成功后返回的ACCESS_TOKEN
	 * @param expiresIn 距离accessToken过期时间的时长，获取方法参照Oauth2.0规范
	 */
	public void setToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		// A null or "0" lifetime keeps the previous expiry. Example: expiresIn "3600" gives now +
		// 3,600,000 ms. If parsing throws, the error is logged and the old expiry also stays.
		if (expiresIn != null && !expiresIn.equals("0")) {
			try {
				this.tokenExpireTime = System.currentTimeMillis() + ResHelper.parseLong(expiresIn) * 1000;
			} catch(Throwable t) {
				cn.sharesdk.framework.utils.d.a().d(t);
			}
		}
	}
	
	/**
	 * Returns the raw response text unparsed; MingdaoWebAuthorizeClient.requestAccessToken parses
	 * it and checks for error_code. The API event is logged only after the request returns without
	 * throwing.
	 */
	public String requestToken(Context context, String code) throws Throwable {
		ArrayList<KVPair> params = new ArrayList<KVPair>();
		params.add(new KVPair("app_key", appKey));
		params.add(new KVPair("app_secret", appSecret));
		params.add(new KVPair("grant_type", "authorization_code"));
		params.add(new KVPair("format", "json"));
		params.add(new KVPair("code", code));
		params.add(new KVPair("redirect_uri", redirectUri));
		String url = "https://api.mingdao.com/oauth2/access_token";
		String token = requester.b(url, params, "/oauth2/access_token", c());
		ShareSDK.logApiEvent("/oauth2/access_token", c());
		return token;
	}
	
	public HashMap<String, Object> fetchUserDetail(String uid) throws Throwable {
		String path = "/passport/detail";
		ArrayList<KVPair> params = new ArrayList<KVPair>();
		params.add(new KVPair("access_token", this.accessToken));
		params.add(new KVPair("format", "json"));
		
		// A null uid requests /passport/detail with only the token; a non-null uid switches to
		// /user/detail and adds it as u_id.
		if (uid != null) {
			path = "/user/detail";
			params.add(new KVPair("u_id", uid));
		}
		
		String url = "https://api.mingdao.com" + path;
		String resp = requester.a(url, params, null, null, path, c());
		// An empty or null response yields null rather than an empty map.
		if (!TextUtils.isEmpty(resp)) {
			return new Hashon().fromJson(resp);
		}
		return null;
	}
	
	public void showShareDialog(String url, String content, String imageUrl,
			PlatformActionListener listener) throws Throwable {
		StringBuilder shareUrl = new StringBuilder();
		shareUrl.append("http://www.mingdao.com/share?");
		shareUrl.append("url=" + Data.urlEncode(url, "utf-8") + "&");
		shareUrl.append("appkey=" + appKey + "&");
		
		if(!TextUtils.isEmpty(content)) {
			// Content longer than 2080 characters is cut to its first 2077 plus "...", so 3000
			// characters become exactly 2080 before encoding.
			if(content.length() > 2080) {
				content = content.substring(0, 2077) + "...";
			}
			shareUrl.append("title=" + Data.urlEncode(content, "utf-8") + "&");
		}
		
		// Without an image, the URL ends with the '&' left by the previous parameter.
		if(!TextUtils.isEmpty(imageUrl)) {
			shareUrl.append("pic=" + Data.urlEncode(imageUrl, "utf-8"));
		}
		
		MingDaoShareActivity act = new MingDaoShareActivity();
		act.setUrlAndSilent(shareUrl.toString(), false);
		act.setListener(listener);
		act.show(a_2.getContext(), null);
	}
}

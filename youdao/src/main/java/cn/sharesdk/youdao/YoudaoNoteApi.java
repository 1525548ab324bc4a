/*
 * Wraps the Youdao Note open API as a single shared instance holding the consumer key and secret,
 * redirect URI, base URL and access token that the setters fill in before requests are built.
 * Authorization goes through getAuthorizeUrl and the web view client handed out here, which later
 * calls requestAccessToken with the returned code. Note creation, resource upload and the generic
 * request method sign calls OAuth-style: buildCommonParams supplies fields, normalizeParams and
 * buildQueryString form the base string, hmacSha1 signs it, and buildAuthorizationHeader packs
 * everything into one Authorization header. POST bodies go out as multipart form data.
 */
package cn.sharesdk.youdao;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.b_2;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.RawNetworkCallback;
import com.mob.tools.network.StringPart;
import com.mob.tools.utils.Hashon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class YoudaoNoteApi extends b_2 {
	/**
	 * Created on the first getInstance call; later calls return the same object and ignore their
	 * platform argument.
	 */
	private static YoudaoNoteApi instance;
	private String consumerKey;
	private String consumerSecret;
	private String redirectUri;
	/**
	 * Null until setEnvironment runs; every request URL built here is prefixed with it.
	 */
	private String baseUrl;
	/**
	 * When non-empty, buildCommonParams adds it as oauth_token for the signed calls.
	 */
	private String accessToken;
	private cn.sharesdk.framework.a.a requestHelper;
	private cn.sharesdk.framework.utils.b percentEscaper = new cn.sharesdk.framework.utils.b("-._~", false);
	
	public static YoudaoNoteApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new YoudaoNoteApi(platform);
		}
		return instance;
	}
	
	private YoudaoNoteApi(Platform platform) {
		super(platform);
		requestHelper = cn.sharesdk.framework.a.a.a();
	}
	
	public void setConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
	
	public void setEnvironment(String env) {
		// Any other value, null included, selects the production host.
		if ("sandbox".equals(env)) {
			baseUrl = "https://sandbox.note.youdao.com";
		} else {
			baseUrl = "https://note.youdao.com";
		}
	}
	
	public void setRedirectUri(String uri) {
		this.redirectUri = uri;
	}
	
	@Override
	public String getRedirectUri() {
		return redirectUri;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	@Override
	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity webAct) {
		return new YoudaoAuthWebViewClient(webAct);
	}
	
	public void startAuthorize(AuthorizeListener listener) {
		b(listener);
	}
	
	@Override
	public String getAuthorizeUrl() {
		StringBuilder url = new StringBuilder();
		String requestUrl = "/oauth/authorize2";
		url.append(requestUrl).append('?');
		url.append("client_id=").append(consumerKey).append('&');
		url.append("response_type=code&");
		url.append("redirect_uri=").append(encode(redirectUri)).append('&');
		url.append("state=state&");
		url.append("display=mobile");
		ShareSDK.logApiEvent(requestUrl, c());
		return baseUrl + url.toString();
	}
	
	public String requestAccessToken(String code) throws Throwable {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("client_id", consumerKey));
		params.add(new KVPair<String>("client_secret", consumerSecret));
		params.add(new KVPair<String>("redirect_uri", redirectUri));
		params.add(new KVPair<String>("grant_type", "authorization_code"));
		params.add(new KVPair<String>("code", code));
		
		// The code is posted with the client credentials; the raw body is returned unparsed for
		// the web view client to read.
		String accessTokenUrl = baseUrl + "/oauth/access2";
		String response = requestHelper.b(accessTokenUrl, params, "/oauth/access2", c());
		if (response != null && response.length() > 0) {
			return response;
		}
		
		// An empty or null body becomes "{}", so the caller always gets a JSON object string to
		// parse.
		return "{}";
	}
	
	public HashMap<String, Object> getUserInfo(String openId) throws Throwable {
		String infoUrl = baseUrl + "/yws/open/user/get.json";
		// 参数列表
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// This call sends the token as a plain parameter, without the signed Authorization header
		// the other calls build.
		params.add(new KVPair<String>("oauth_token", accessToken));
		
		String response = requestHelper.a(infoUrl, params, (ArrayList<KVPair<String>>) null,
				(NetworkHelper.NetworkTimeOut) null, "/yws/open/user/get.json", c());
		if (response != null && response.length() > 0) {
			Hashon hashon = new Hashon();
			return hashon.fromJson(response);
		}
		
		// A null or empty reply gives null rather than an empty map.
		return null;
	}
	
	/**
	 * 生成组合后的查询字符串
	 */
	private String buildQueryString(ArrayList<KVPair<String>> params) {
		// Joins pairs as name=value with '&' and then escapes the whole string once more, so the
		// separators are escaped along with the names and values that normalizeParams already
		// escaped. A null or empty list gives "".
		if (params != null && params.size() > 0) {
			int i = 0;
			StringBuilder sb = new StringBuilder();
			for (KVPair<String> param : params) {
				if (i > 0) {
					sb.append('&');
				}
				sb.append(param.name).append('=').append(param.value);
				i++;
			}
			
			return encode(sb.toString());
		}
		
		return "";
	}
	
	/**
	 * 生成HmacSHA1签名
	 */
	public String hmacSha1(String content) throws Throwable {
		// The key is consumerSecret, then '&', then an empty token secret, so a secret "abc" gives
		// the key "abc&". With Base64.NO_WRAP the 20-byte digest becomes 28 characters with no
		// line break.
		String accessSecret = "";
		StringBuilder sb = new StringBuilder();
		sb.append(consumerSecret).append('&').append(accessSecret);
		String key = sb.toString();
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("utf-8"), "HMAC-SHA1");
		// A fresh Mac is made per call, so no signing state is kept between calls; an unknown
		// algorithm name throws to the caller.
		Mac mac = Mac.getInstance("HMAC-SHA1");
		mac.init(signingKey);
		return new String(Base64.encode(mac.doFinal(content.getBytes("utf-8")), Base64.NO_WRAP));
	}
	
	/**
	 * 生成请求头
	 */
	private ArrayList<KVPair<String>> buildAuthorizationHeader(ArrayList<KVPair<String>> params) {
		int i = 0;
		StringBuilder sb = new StringBuilder("OAuth ");
		// Each value is escaped and quoted, and pairs are separated by a comma and a space, as in
		// OAuth oauth_a="x", oauth_b="y". Only the single Authorization pair is returned, in a new
		// list.
		for (KVPair<String> param : params) {
			if (i > 0) {
				sb.append(',');
				sb.append(" ");
			}
			
			sb.append(param.name).append("=\"").append(encode(param.value)).append("\"");
			i++;
		}
		
		ArrayList<KVPair<String>> result = new ArrayList<KVPair<String>>();
		result.add(new KVPair<String>("Authorization", sb.toString()));
		return result;
	}
	
	/** 百分比编码 */
	public String encode(String content) {
		// Null becomes "", so a missing key or secret still yields a pair such as
		// oauth_consumer_key= instead of an exception.
		if (content == null) {
			return "";
		}
		
		return percentEscaper.escape(content);
	}
	
	/** 把key和value进行百分比编码后排序并放入params参数列表 */
	public ArrayList<KVPair<String>> normalizeParams(ArrayList<KVPair<String>> httpParams) {
		// Keyed by escaped name in a HashMap, so a repeated name keeps only its last value.
		HashMap<String, String> map = new HashMap<String, String>();
		if (httpParams != null) {
			for (KVPair<String> param : httpParams) {
				map.put(encode(param.name), encode(param.value));
			}
		}
		
		String[] keys = new String[map.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			keys[i] = entry.getKey();
			i++;
		}
		// Plain string order fixes the order the base string needs; oauth_version, oauth_nonce and
		// oauth_consumer_key come out as oauth_consumer_key, oauth_nonce, oauth_version.
		Arrays.sort(keys);
		
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		for (String key : keys) {
			params.add(new KVPair<String>(key, map.get(key)));
		}
		
		return params;
	}
	
	/**
	 * 构建通用参数
	 */
	public ArrayList<KVPair<String>> buildCommonParams() throws Throwable {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// The token is included only when set, so calls made before setAccessToken are signed
		// without it.
		if (accessToken != null && accessToken.length() > 0) {
			params.add(new KVPair<String>("oauth_token", accessToken));
		}
		
		params.add(new KVPair<String>("oauth_consumer_key", consumerKey));
		params.add(new KVPair<String>("oauth_signature_method", "HMAC-SHA1"));
		// Seconds since the epoch, so 1700000000123 ms gives "1700000000"; the same value serves
		// as the nonce, so two calls within one second share a nonce.
		String oauthTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
		params.add(new KVPair<String>("oauth_timestamp", oauthTimestamp));
		params.add(new KVPair<String>("oauth_nonce", oauthTimestamp));// 随机字符串，可用时间戳
		params.add(new KVPair<String>("oauth_version", "2.0"));
		return params;
	}
	
	public HashMap<String, Object> createNote(String title, String content, String author,
			String source, String notebookName) throws Throwable {
		// 构建通用参数
		String createNote = baseUrl + "/yws/open/note/create.json";
		ArrayList<KVPair<String>> commonParams = buildCommonParams();
		
		// 笔记无需其他条件参数，content由form-data传递
		ArrayList<KVPair<String>> bodyParams = new ArrayList<KVPair<String>>();
		if (!TextUtils.isEmpty(title)) {
			bodyParams.add(new KVPair<String>("title", title));
		}
		
		if (!TextUtils.isEmpty(author)) {
			bodyParams.add(new KVPair<String>("author", author));
		}
		
		if (!TextUtils.isEmpty(source)) {
			bodyParams.add(new KVPair<String>("source", source));
		}
		
		if (!TextUtils.isEmpty(notebookName)) {
			bodyParams.add(new KVPair<String>("notebook", notebookName));
		}
		
		// content is added even when null or empty, and it is the last part of the body.
		bodyParams.add(new KVPair<String>("content", content));
		
		// 中间需要通过百分比编码
		StringBuilder sb = new StringBuilder();
		// The base string covers only the common OAuth fields; the multipart body fields are not
		// part of it.
		sb.append("POST&").append(encode(createNote)).append("&")
				.append(buildQueryString(normalizeParams(commonParams)));
		String baseString = sb.toString();
		String signature = hmacSha1(baseString);
		// The signature is appended only after signing, so it is not part of its own base string.
		commonParams.add(new KVPair<String>("oauth_signature", signature));
		
		// 把通用参数放到请求头中，改成多部分格式后，加入Content-type
		commonParams = buildAuthorizationHeader(commonParams);
		// A bare multipart/form-data type is added first, then buildMultipartHeaders rewrites it
		// to carry the boundary, which must match the one passed to buildMultipartBody.
		commonParams.add(new KVPair<String>("Content-Type", "multipart/form-data"));
		String boundary = UUID.randomUUID().toString();
		commonParams = buildMultipartHeaders(commonParams, boundary);
		
		// 请求主体多部分格式，传入笔记的标题、作者、正文、来源、笔记本。
		StringPart stringPart = buildMultipartBody(bodyParams, boundary);
		// The callback stores the text read from the stream under "resp"; an empty map or empty
		// text after the call gives null.
		final HashMap<String, Object> holder = new HashMap<String, Object>();
		requestHelper.a(createNote, commonParams, stringPart, new RawNetworkCallback() {
			
			@Override
			public void onResponse(InputStream is) throws Throwable {
				String response = readStream(is);
				holder.put("resp", response);
			}
		}, "/yws/open/note/create.json", c());
		
		if (holder.size() > 0) {
			String response = (String) holder.get("resp");
			if (response != null && response.length() > 0) {
				Hashon hashon = new Hashon();
				return hashon.fromJson(response);
			}
		}
		
		return null;
	}
	
	// 上传笔记资源文件
	public HashMap<String, Object> uploadResource(String filePath) throws Throwable {
		// 构建通用参数
		String uploadResource = baseUrl + "/yws/open/resource/upload.json";
		ArrayList<KVPair<String>> commonParams = buildCommonParams();
		
		// 中间需要通过百分比编码
		StringBuilder sb = new StringBuilder();
		sb.append("POST&").append(encode(uploadResource)).append("&")
				.append(buildQueryString(normalizeParams(commonParams)));
		String baseString = sb.toString();
		
		String signature = hmacSha1(baseString);
		commonParams.add(new KVPair<String>("oauth_signature", signature));
		
		// 把通用参数放到请求头中
		commonParams = buildAuthorizationHeader(commonParams);
		// The file path is passed as a pair named file; the Authorization header is the only
		// header given.
		KVPair<String> file = new KVPair<String>("file", filePath);
		
		String response = requestHelper.a(uploadResource, null, file, commonParams, null,
				"/yws/open/resource/upload.json", c());
		if (response != null && response.length() > 0) {
			Hashon hashon = new Hashon();
			return hashon.fromJson(response);
		}
		
		return null;
	}
	
	/**
	 * 通用请求方法支持以GET/POST方式请求一个URL地址，并且会对URL和所有参数进行编码和签名
	 * 
	 * @param url
	 *            请求地址
	 * @param method
	 *            请求方法，
	 * @param requestParams
	 *            请求参数
	 * @param headers
	 *            请求头
	 */
	public HashMap<String, Object> request(String url, String method, HashMap<String, Object> requestParams,
			HashMap<String, String> headers) throws Throwable {
		// A null method gives null, and any method other than GET or POST, case ignored, falls
		// through to null without a request.
		if (method == null) {
			return null;
		}
		NetworkHelper.NetworkTimeOut networkTimeOut = null;
		// On this path the caller's parameters go in the query, and are signed with the common OAuth
		// fields, which are sent in the Authorization header.
		if ("GET".equals(method.toUpperCase())) {
			// 构建通用参数
			ArrayList<KVPair<String>> commonParams = buildCommonParams();
			ArrayList<KVPair<String>> queryParams = new ArrayList<KVPair<String>>();
			if (requestParams != null) {
				for (Map.Entry<String, Object> param : requestParams.entrySet()) {
					queryParams.add(new KVPair<String>(param.getKey(), String.valueOf(param.getValue())));
				}
			}
			// A copy, so commonParams, which later becomes the header, does not pick up the query
			// parameters.
			ArrayList<KVPair<String>> signedParams = new ArrayList<KVPair<String>>(commonParams);
			signedParams.addAll(queryParams);
			// 生成签名
			StringBuilder sb = new StringBuilder();
			// For a GET to URL u with parameter id=5 and the common fields, the base string is
			// "GET&" + encode(u) + "&" + the escaped, sorted query of all of them.
			sb.append(method.toUpperCase()).append("&").append(encode(url)).append("&")
					.append(buildQueryString(normalizeParams(signedParams)));
			String signature = hmacSha1(sb.toString());
			commonParams.add(new KVPair<String>("oauth_signature", signature));
			commonParams = buildAuthorizationHeader(commonParams);
			String response = requestHelper.httpGet(url, queryParams, commonParams, networkTimeOut);
			if (response != null && response.length() > 0) {
				Hashon hashon = new Hashon();
				return hashon.fromJson(response);
			}
		} else if ("POST".equals(method.toUpperCase())) {
			ArrayList<KVPair<String>> commonParams = buildCommonParams();
			ArrayList<KVPair<String>> bodyParams = new ArrayList<KVPair<String>>();
			if (requestParams != null && requestParams.size() > 0) {
				for (Map.Entry<String, Object> param : requestParams.entrySet()) {
					bodyParams.add(new KVPair<String>(param.getKey(), String.valueOf(param.getValue())));
				}
			}
			// Unlike GET, the body fields stay out of the base string; only the common OAuth
			// fields are signed.
			StringBuilder sb = new StringBuilder();
			sb.append(method.toUpperCase()).append("&").append(encode(url)).append("&")
					.append(buildQueryString(normalizeParams(commonParams)));
			String signature = hmacSha1(sb.toString());
			commonParams.add(new KVPair<String>("oauth_signature", signature));
			commonParams = buildAuthorizationHeader(commonParams);
			commonParams.add(new KVPair<String>("Content-Type", "multipart/form-data"));
			// A new boundary per request; the same value goes to the header and to the body.
			String boundary = UUID.randomUUID().toString();
			commonParams = buildMultipartHeaders(commonParams, boundary);
			StringPart stringPart = buildMultipartBody(bodyParams, boundary);
			final HashMap<String, Object> holder = new HashMap<String, Object>();
			requestHelper.rawPost(url, commonParams, stringPart, new RawNetworkCallback() {
				
				@Override
				public void onResponse(InputStream is) throws Throwable {
					String response = readStream(is);
					holder.put("resp", response);
				}
			}, networkTimeOut);
			
			if (holder.size() > 0) {
				String response = (String) holder.get("resp");
				if (response != null && response.length() > 0) {
					Hashon hashon = new Hashon();
					return hashon.fromJson(response);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Copies the headers, appending "; boundary=" and the boundary to any Content-Type value:
	 * multipart/form-data with boundary X becomes "multipart/form-data; boundary=X". A null list
	 * yields only that Content-Type header.
	 */
	private ArrayList<KVPair<String>> buildMultipartHeaders(ArrayList<KVPair<String>> params, String boundary) {
		ArrayList<KVPair<String>> result = new ArrayList<KVPair<String>>();
		if (params != null) {
			for (KVPair<String> param : params) {
				if ("Content-Type".equals(param.name)) {
					result.add(new KVPair<String>("Content-Type", param.value + "; boundary=" + boundary));
				} else {
					result.add(param);
				}
			}
		} else {
			result.add(new KVPair<String>("Content-Type", "multipart/form-data; boundary=" + boundary));
		}
		
		return result;
	}
	
	/**
	 * Each field is written as "--" + boundary, CRLF, a Content-Disposition line naming it, a
	 * blank line, then the raw value and CRLF; the closing "--" + boundary + "--" line is always
	 * written, so a null or empty list still gives a valid terminator.
	 */
	private StringPart buildMultipartBody(ArrayList<KVPair<String>> bodyParams, String boundary) {
		StringPart stringPart = new StringPart();
		if (bodyParams != null) {
			for (KVPair<String> param : bodyParams) {
				stringPart.append("--").append(boundary).append("\r\n");
				stringPart.append("Content-Disposition: form-data; ").append("name=\"").append(param.name)
						.append("\"\r\n\r\n");
				stringPart.append(param.value).append("\r\n");
			}
		}
		stringPart.append("--").append(boundary).append("--\r\n");
		return stringPart;
	}
	
	/**
	 * 读取响应流的文本
	 */
	public String readStream(InputStream inputStream) throws Throwable {
		// A null stream gives ""; otherwise the bytes are decoded as UTF-8 in chunks of up to 1024
		// characters until read returns -1.
		if (inputStream == null) {
			return "";
		}
		
		Reader reader = new InputStreamReader(inputStream, "UTF-8");
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];
		int count = -1;
		while ((count = reader.read(buf)) != -1) {
			sb.append(buf, 0, count);
		}
		
		return sb.toString();
	}
}

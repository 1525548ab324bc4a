/*
 * Stand-in for the host framework (not the maker's code): HTTP over HttpURLConnection. When the
 * system property stubs.server is set (for example http://127.0.0.1:8080), every request goes to
 * that scheme, host and port with its original path and query.
 */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

public class NetworkHelper {
	public static class NetworkTimeOut {
		public int readTimout;
		public int connectionTimeout;
	}

	/** The address a request for url really goes to. */
	public static String redirected(String url) throws Throwable {
		String server = System.getProperty("stubs.server");
		return server == null ? url : server + new URL(url).getFile();
	}

	public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeout) throws Throwable {
		String query = form(values);
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return read(open(url, "GET", headers, timeout));
	}

	/** A form POST, or a multipart one when a file (field name, file path) is given. */
	public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		byte[] body;
		if (file == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			body = form(values).getBytes("UTF-8");
		} else {
			String boundary = UUID.randomUUID().toString();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (values != null) {
				for (KVPair<String> v : values) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + v.name
							+ "\"\r\n\r\n" + v.value + "\r\n").getBytes("UTF-8"));
				}
			}
			File f = new File(file.value);
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
					+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes("UTF-8"));
			out.write(Files.readAllBytes(f.toPath()));
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			body = out.toByteArray();
		}
		send(conn, body);
		return read(conn);
	}

	public void rawPost(String url, ArrayList<KVPair<String>> headers, StringPart body, RawNetworkCallback callback,
			NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		send(conn, body.toString().getBytes("UTF-8"));
		String answer = read(conn);
		callback.onResponse(new java.io.ByteArrayInputStream(answer.getBytes("UTF-8")));
	}

	private static String form(ArrayList<KVPair<String>> values) throws Throwable {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (KVPair<String> v : values) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(v.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(v.value), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url, String method, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(redirected(url)).openConnection();
		conn.setRequestMethod(method);
		conn.setInstanceFollowRedirects(false);
		conn.setConnectTimeout(timeout == null ? 10000 : timeout.connectionTimeout);
		conn.setReadTimeout(timeout == null ? 20000 : timeout.readTimout);
		if (headers != null) {
			for (KVPair<String> h : headers) {
				conn.setRequestProperty(h.name, h.value);
			}
		}
		return conn;
	}

	private static void send(HttpURLConnection conn, byte[] body) throws Throwable {
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
	}

	/** The body of a 2xx answer; any other status throws with the body as message. */
	private static String read(HttpURLConnection conn) throws Throwable {
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		String body = out.toString("UTF-8");
		if (status < 200 || status >= 300) {
			throw new Throwable(body);
		}
		return body;
	}
}

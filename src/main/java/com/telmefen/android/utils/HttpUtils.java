/*
 * Sends POST requests to the app's server and turns the JSON replies into maps or lists. Every
 * request carries a "k" header from Security.encrypt(). Form requests go from JSON2Map, JSON2List,
 * postUser and sendNote through postEntity. postEntity uses one lazily built client per instance,
 * so cookies carry over between calls. postFile builds its own client for each upload. Any failure
 * comes back to the caller as null rather than as an exception.
 */
package com.telmefen.android.utils;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class HttpUtils {

	private HttpClient httpClient;

	/**
	 * Builds the client on first use and reuses it until shutdown(). The same 30 s limit covers
	 * waiting for a pooled connection, connecting and each socket read. Browser-compatible cookie
	 * handling keeps session cookies between requests made through this instance.
	 */
	private HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
			ConnManagerParams.setTimeout(this.httpClient.getParams(), 30 * 1000);
			HttpConnectionParams.setConnectionTimeout(this.httpClient.getParams(), 30 * 1000);
			HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), 30 * 1000);
			HttpClientParams.setCookiePolicy(this.httpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
		}
		return this.httpClient;
	}

	/**
	 * Returns the body only for status 200. Any other status aborts the request and yields null,
	 * and so does any exception, so callers treat null as the one failure signal.
	 */
	private String postEntity(String uri, List<NameValuePair> params) {
		String s = null;
		HttpClient httpClient = getHttpClient();
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setHeader("k", Security.encrypt());
			// With null params the POST goes out with no body; the one-argument overloads rely on
			// this for URLs that already hold their arguments in the query string.
			if (params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				s = EntityUtils.toString(httpEntity);
			} else {
				httpPost.abort();
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		}
		return s;
	}

	public Map<String, Object> JSON2Map(String uri, List<NameValuePair> params) {
		Map<String, Object> map = null;
		try {
			String s = this.postEntity(uri, params);
			if (s == null) {
				return null;
			}
			ObjectMapper objectMapper = new ObjectMapper();
			// Only a top-level JSON object fits Map.class; an array reply makes readValue throw,
			// which is caught and gives null.
			map = objectMapper.readValue(s, Map.class);
		} catch (Exception e) {
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			map = null;
		}
		return map;
	}

	public Map<String, Object> JSON2Map(String uri) {
		return this.JSON2Map(uri, null);
	}

	public List<Map<String, Object>> JSON2List(String uri) {
		return this.JSON2List(uri, null);
	}

	public List<Map<String, Object>> JSON2List(String uri, List<NameValuePair> params) {
		List<Map<String, Object>> list = null;
		try {
			String s = this.postEntity(uri, params);
			if (s == null) {
				return null;
			}
			ObjectMapper objectMapper = new ObjectMapper();
			// Mirror of JSON2Map for replies whose top level is an array; an object reply fails
			// the same way and gives null.
			list = objectMapper.readValue(s, List.class);
		} catch (Exception e) {
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Uploads the parts through a one-shot client with a 10 s connect limit. Unlike postEntity, it
	 * parses any non-empty body whatever the status code. The finally block releases the
	 * connection on every path.
	 */
	public Map<String, Object> postFile(String uri, Part[] parts) {
		PostMethod postMethod = new PostMethod(uri);
		try {
			MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(parts, postMethod.getParams());
			postMethod.setRequestEntity(multipartRequestEntity);
			postMethod.setRequestHeader("k", Security.encrypt());
			org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			httpClient.executeMethod(postMethod);
			String s = postMethod.getResponseBodyAsString();
			if (s != null && !"".equals(s)) {
				ObjectMapper objectMapper = new ObjectMapper();
				return objectMapper.readValue(s, Map.class);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return null;
	}

	public Map<String, Object> postUser(int userId, String sinaId, String qqId, String nickName, String city, String cover) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userName", nickName));
		nameValuePairs.add(new BasicNameValuePair("address", city));
		nameValuePairs.add(new BasicNameValuePair("userCover", cover));
		nameValuePairs.add(new BasicNameValuePair("sinaId", sinaId));
		nameValuePairs.add(new BasicNameValuePair("qqId", qqId));
		nameValuePairs.add(new BasicNameValuePair("description", ""));
		// An id of 0 means no stored user, so the field is left out rather than sent as "0".
		if (userId != 0) {
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(userId)));
		}
		nameValuePairs.add(new BasicNameValuePair("source", "1"));
		// For example, a device reporting release 4.4 and SDK level 19 sends "<model>;4.4;19".
		String phone = android.os.Build.MODEL + ";" + android.os.Build.VERSION.RELEASE + ";" + android.os.Build.VERSION.SDK;
		nameValuePairs.add(new BasicNameValuePair("phone", phone));
		return this.JSON2Map(Constants.DOMAIN + "/v1/login", nameValuePairs);
	}

	/**
	 * 发送笔记（表单提交），返回服务器结果，失败为null；值为null的字段（如无图片时的image）不发送
	 */
	public Map<String, Object> sendNote(String content, String position, String category, String lon, String lat, String image,
			int userId, int routeTravelId, int travelId, String orderValue, int privateStatus) {
		// Both arrays are read by index, so they must keep the same length and order. The int
		// arguments are always sent, since String.valueOf of an int is never null; for example,
		// userId 0 goes out as "0".
		String[] names = { "content", "address", "tag", "lng", "lat", "image", "userId", "routeId", "travelId", "orderValue", "privateStatus" };
		String[] values = { content, position, category, lon, lat, image, String.valueOf(userId), String.valueOf(routeTravelId),
				String.valueOf(travelId), orderValue, String.valueOf(privateStatus) };
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				nameValuePairs.add(new BasicNameValuePair(names[i], values[i]));
			}
		}
		return this.JSON2Map(Constants.HTTP_URL_SAVE_NOTE, nameValuePairs);
	}

	public void shutdown() {
		// Expects a client made by an earlier request on this instance. Clearing the field makes
		// the next request build a new client with no cookies.
		this.httpClient.getConnectionManager().shutdown();
		this.httpClient = null;
	}
}

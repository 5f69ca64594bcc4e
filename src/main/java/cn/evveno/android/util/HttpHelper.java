/*
 * Sends POST requests with Apache HttpClient and returns the response body as UTF-8 text. Each
 * post builds a new client with a 60 s read and 20 s connect timeout and keeps it and the request
 * in fields, which abortRequest aborts and shuts down in the post's finally block. Failures are
 * logged, not thrown: postString then returns null and postEntity an empty string. The fields hold
 * only the latest call, so one instance serves one request at a time.
 */
package cn.evveno.android.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {

	private HttpClient httpClient = null;
	private HttpRequestBase currentRequest;

	// 创建http请求客户端
	private HttpClient createHttpClient() {
		// 设置超时
		HttpClient client = new DefaultHttpClient();
		client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
				60000);
		client.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
		return client;
	}

	// 发送post提交
	public String postString(Context context, String url, String postParames,
			HashMap header) {

		String result = null;
		httpClient = createHttpClient();
		HttpPost httppost = new HttpPost(url);
		this.currentRequest = httppost;
		try {
			Log.i("HttpClientComponent", "post request url=" + url + "; body="
					+ postParames);
			StringEntity reqEntity = new StringEntity(postParames, "UTF-8");
			httppost.setEntity(reqEntity);
			if (header != null) {
				Set entrySet = header.entrySet();
				Iterator iterator = entrySet.iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					// setHeader replaces any earlier header of the same name; keys and values must
					// be Strings or the cast throws into the catch below.
					this.currentRequest.setHeader((String) entry.getKey(),
							(String) entry.getValue());
				}
			}
			HttpResponse response = httpClient.execute(this.currentRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, even 201 or 204, is thrown into the catch, so the caller
			// gets null just as for a network error.
			if (statusCode != 200) {
				throw new Exception("http\u54cd\u5e94\u4e0d\u6210\u529f\uff0c\u54cd\u5e94\u7801\u4e3a\uff1a" + statusCode);
			} else {
				// The body is read fully here, before finally aborts the request and shuts the
				// connection manager down.
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i("HttpClientComponent", "post response url=" + url
						+ "; body=" + result);
			}
		} catch (Exception e) {
			Log.e("HttpClientComponent", "------" + e.getMessage());
		} finally {
			abortRequest();
		}
		return result;
	}

	// 发送post提交
	public String postEntity(Context context, String url,
			UrlEncodedFormEntity postParames, HashMap header) {

		// Starts as "" rather than null, so failures here return an empty string, unlike
		// postString.
		String result = "";
		httpClient = createHttpClient();
		HttpPost httppost = new HttpPost(url);
		this.currentRequest = httppost;
		try {
			Log.i("HttpClientComponent", "post request url=" + url + "; body="
					+ postParames);
			httppost.setEntity(postParames);
			if (header != null) {
				Set entrySet = header.entrySet();
				Iterator iterator = entrySet.iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					this.currentRequest.setHeader((String) entry.getKey(),
							(String) entry.getValue());
				}
			}
			HttpResponse response = httpClient.execute(this.currentRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new Exception("http\u54cd\u5e94\u4e0d\u6210\u529f\uff0c\u54cd\u5e94\u7801\u4e3a\uff1a" + statusCode);
			} else {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i("HttpClientComponent", "post response url=" + url
						+ "; body=" + result);
			}
		} catch (Exception e) {
			Log.i("Exception",
					"HttpClientComponent.post()" + e + "---" + e.getMessage());
		} finally {
			abortRequest();
		}
		return result;
	}

	/**
	 * Aborts the last request and shuts down the last client's connections; errors are only logged
	 * and the fields keep their old values.
	 */
	public void abortRequest() {
		try {
			if (this.currentRequest != null)
				this.currentRequest.abort();
			if (httpClient != null) {
				this.httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			Log.e("HttpClientComponent", e + "\u5173\u95edhttp\u8bf7\u6c42\u53d1\u751f\u5f02\u5e38\u3002");
		}
	}

}

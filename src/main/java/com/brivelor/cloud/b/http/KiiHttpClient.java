/*
 * Sends HTTP requests through one lazily built, pooled Apache HttpClient shared by all callers,
 * and turns each response into an HttpResult or a typed exception. execute logs the request,
 * obtains the client, runs the request and hands the response to parseResponse. parseResponse
 * reads the body with readBody and, for status 300 and above, picks an exception through
 * throwForErrorBody or throwForStatus. A bearer token is held in static state and reaches a
 * request only if addAuthHeader is called on it before execute. The static synchronized methods
 * all lock the class object, so token access and client creation share one lock.
 */
package com.brivelor.cloud.b.http;

import android.net.SSLCertificateSocketFactory;
import android.text.TextUtils;

import com.brivelor.cloud.b.error.NetworkException;
import com.brivelor.cloud.b.httperror.BadRequestException;
import com.brivelor.cloud.b.httperror.BadRequestReason;
import com.brivelor.cloud.b.httperror.ConflictException;
import com.brivelor.cloud.b.httperror.ConflictReason;
import com.brivelor.cloud.b.httperror.ForbiddenException;
import com.brivelor.cloud.b.httperror.NotFoundException;
import com.brivelor.cloud.b.httperror.NotFoundReason;
import com.brivelor.cloud.b.httperror.UnauthorizedException;
import com.brivelor.cloud.b.httperror.UnknownStatusException;
import com.brivelor.cloud.b.operation.OperationErrorCode;
import com.brivelor.cloud.b.operation.OperationException;
import com.brivelor.cloud.image.AppLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KiiHttpClient {

	/**
	 * Created on the first call to getOrCreateClient and reused for every later request; its
	 * connection manager is the ThreadSafeClientConnManager built there.
	 */
	private static HttpClient client = null;

	/**
	 * Stored without the Bearer prefix and reset to null by clearToken; addAuthHeader adds the
	 * prefix when sending it.
	 */
	private static String token = null;

	private static Object tokenLock = new Object();

	public static synchronized void clearToken(){
		token = null;
	}

	/**
	 * Returns an HttpResult only for codes below 300, and every other code ends in an exception.
	 * The body is read before the status is checked so that error exceptions can carry it.
	 */
	private static HttpResult parseResponse(HttpResponse response)
			throws IOException,
				NetworkException,
				BadRequestException,
				ConflictException,
				ForbiddenException,
				NotFoundException,
				UnauthorizedException,
				UnknownStatusException{


		HttpResult result = new HttpResult();
		StatusLine statusLine = response.getStatusLine();
		if ( statusLine == null) {
			throw new IOException("Can't get staus code");
		}
		int code = statusLine.getStatusCode();

		AppLogger.error("KiiCloudEngine", "Http status code:"+code);

		String body = readBody(response);
		AppLogger.debug("KiiCloudEngine", "Client.apiRequest(): Response: " + body);

		// Copies the body, the code, and the first ETag and Content-Length header values; a
		// missing header leaves its field null.
		if (code < 300) {
			result.body = body;
			result.statusCode = code;

			Header[] headers = response.getHeaders("ETag");
			if(headers!=null && headers.length >0){
				result.etag = headers[0].getValue();
				AppLogger.debug("KiiCloudEngine", "Etag: "+result.etag);
			}

			headers = response.getHeaders("Content-Length");
			if(headers!=null && headers.length >0){
				result.contentLength = headers[0].getValue();
				AppLogger.debug("KiiCloudEngine", "Content-Length: "+result.contentLength);
			}

		} else {

			// Redirects are turned off when the client is built, so a 3xx arrives here instead of
			// being followed and is reported as a NetworkException.
			if(300 <=code && code < 400){

				//no redirection, must throw exception.
				throw new NetworkException("Redirected by network.");

			}else{
				Header[] headers = response.getHeaders("Content-Type");
				// A JSON error body lets throwForErrorBody pick a reason from its errorCode;
				// otherwise only the code is used. Example: a 404 with a text/html body goes to
				// throwForStatus and yields a NotFoundException with __UNKNOWN__.
				if (isJsonContentType(headers) &&
						body != null) {
						throwForErrorBody(code, body);

				} else {
					throwForStatus(code);
				}
			}

		}

		return result;

	}

	/**
	 * Checks only the first Content-Type header, case-insensitively, and accepts plain
	 * application/json as well as application/vnd. types whose value contains xception+json.
	 */
	private static boolean isJsonContentType(Header[] headers) {
		if (headers == null || headers.length < 1) {
			return false;
		}
		String contentType = headers[0].getValue().toLowerCase();
		if (contentType.startsWith("application/json") ||
				(contentType.startsWith("application/vnd.")  &&
				contentType.contains("xception+json"))) {
			return true;
		}
		return false;
	}



	/**
	 * Always ends by throwing. For 400, 404 and 409 the errorCode is mapped to a reason enum,
	 * falling back to __UNKNOWN__ when it names no constant; 401 and 403 map directly; any other
	 * status gives UnknownStatusException. Every exception built here keeps the raw body.
	 */
	@SuppressWarnings("unchecked")
	private static void throwForErrorBody(int status,String body)
			throws BadRequestException,
				ConflictException,
				ForbiddenException,
				NotFoundException,
				UnauthorizedException,
				UnknownStatusException{
		try {
			JSONObject json = new JSONObject(body);
			String errorCode = null;
			 errorCode = json.optString("errorCode");
			 AppLogger.debug("Exception", "Error Code : "+errorCode);

			 // check operation code
			 try {
				 // It can be parsed into OperationErrorCode.
				 OperationErrorCode opCode = OperationErrorCode.valueOf(errorCode);
				 throw new OperationException(opCode.toString(),null, opCode);
			 } catch(IllegalArgumentException e){
				 // Not an operation error code.
			 }

			// Reached when errorCode names no OperationErrorCode constant, because valueOf then
			// throws IllegalArgumentException and that catch swallows it.
			switch (status) {
			case 400: {
				BadRequestReason reason;
				try {
					// Example: an errorCode matching no BadRequestReason constant makes valueOf
					// throw, so the exception carries __UNKNOWN__ together with the full body.
					reason = BadRequestReason.valueOf(errorCode);
				} catch (Exception ex) {
					reason = BadRequestReason.__UNKNOWN__;
				}
				throw new BadRequestException(reason.toString(),null, reason, body);
			}
			case 401:
				throw new UnauthorizedException("Unauthorized access",null,body);
			case 403:
				throw new ForbiddenException("Forbidden access",null,body);
			case 404: {
				NotFoundReason reason;
				try {
					reason = NotFoundReason.valueOf(errorCode);
				} catch (Exception ex) {
					reason = NotFoundReason.__UNKNOWN__;
				}
				throw new NotFoundException(reason.toString(),null, reason, body);
			}
			case 409: {
				ConflictReason reason;
				try {
					reason = ConflictReason.valueOf(errorCode);
				} catch (Exception ex) {
					reason = ConflictReason.__UNKNOWN__;
				}
				throw new ConflictException(reason.toString(),null, reason, body);
			}
			default:
				throw new UnknownStatusException(status, body);
			}
		} catch (JSONException e) {
			// Raised when the body cannot be parsed as a JSON object; the raw body is still passed
			// on.
			throw new UnknownStatusException(
					status,
					body);
		}
	}
	/**
	 * Fallback for errors without a JSON body: the same status-to-exception mapping as
	 * throwForErrorBody, but reasons are always __UNKNOWN__ and no body is attached. Statuses
	 * other than 400, 401, 403, 404 and 409 give UnknownStatusException.
	 */
	private static void throwForStatus(int code) throws BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UnknownStatusException
	{
		switch (code) {
		case 400: {
			BadRequestReason reason = BadRequestReason.__UNKNOWN__;
			throw new BadRequestException(reason.toString(),null, reason, null);
		}
		case 401:
			throw new UnauthorizedException("Unauthorized access",null, null);
		case 403:
			throw new ForbiddenException("Forbidden access",null, null);
		case 404: {
			NotFoundReason reason = NotFoundReason.__UNKNOWN__;
			throw new NotFoundException(reason.toString(),null, reason, null);
		}

		case 409: {
			ConflictReason reason = ConflictReason.__UNKNOWN__;
			throw new ConflictException(reason.toString(),null, reason, null);
		}
		default:
			throw new UnknownStatusException(code, null);
		}
	}

	public static synchronized void setToken(String token) {
		KiiHttpClient.token = token;
	}

	/**
	 * Reads the token once through the synchronized getter. A null or empty token leaves the
	 * request untouched; otherwise any existing Authorization header is replaced.
	 */
	public static void addAuthHeader(HttpUriRequest request){
		String token = getToken();

		if(!TextUtils.isEmpty(token)){
			request.setHeader("Authorization", "Bearer " + token);
		}

	}

	public static synchronized String getToken() {
		return token;
	}

	/**
	 * A null response from the client becomes an IOException, and exceptions from parseResponse
	 * pass straight through to the caller.
	 */
	public static HttpResult execute(HttpUriRequest request)
			throws IOException,
				NetworkException,
				BadRequestException,
				ConflictException,
				ForbiddenException,
				NotFoundException,
				UnauthorizedException,
				UnknownStatusException
	{
		logRequest(request);

		HttpEntity entity = null;
		HttpResult result = new HttpResult();

		try {
			HttpClient client = getOrCreateClient();

			HttpResponse response = client.execute(request);

			if (response != null) {
				// The entity is captured before parsing so the finally block can consume it even
				// when parseResponse throws, which lets the pooled connection be released for
				// reuse.
				entity = response.getEntity();
				result = parseResponse(response);
			} else {
				throw new IOException("failed to get response.");
			}

		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}

		return result;

	}
	/**
	 * Returns null for status 204 or when there is no entity; otherwise returns the whole content
	 * decoded as a string.
	 */
	private static String readBody(HttpResponse response) throws IOException
	{
		String ret = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (response.getStatusLine().getStatusCode() != 204) {
			BufferedInputStream bis = null;
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					bis = new BufferedInputStream(entity.getContent(), 8192);

					byte buffer[] = new byte[8192];
					int len;
					while ((len = bis.read(buffer))>0) {
						baos.write(buffer, 0, len);
					}
					String charset = EntityUtils.getContentCharSet(entity);
					long contentLength = entity.getContentLength();
					// Catches truncated reads when a length is declared, while an unknown
					// (negative) length skips the check. Example: Content-Length 100 with only 80
					// bytes read throws IOException.
					if (contentLength > 0 && contentLength != baos.size()) {
						throw new IOException("Can't get whole content");
					}

					// Without a declared charset, the platform default charset decodes the bytes.
					ret = (charset != null) ? baos.toString(charset) : baos.toString();
				}
			} finally {
				// Close failures are swallowed so they cannot replace the result or an exception
				// already in flight.
				try {
					if (bis != null) {
						bis.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (IOException ex) {
					// do nothing
				}
			}
		}

		return ret;
	}

	/**
	 * Being synchronized on the class means only one client is built, even when several threads
	 * make their first call at once.
	 */
	@SuppressWarnings("deprecation")
	private synchronized static HttpClient getOrCreateClient(){

		if(client != null){

			// The cast holds because the creation branch below installs a
			// ThreadSafeClientConnManager.
			ThreadSafeClientConnManager mgr = (ThreadSafeClientConnManager) client.getConnectionManager();
			AppLogger.debug("KiiCloudEngine", "in conn pool: "+mgr.getConnectionsInPool());

			// Stale checking is turned off at creation, so pooled connections are pruned here
			// instead: expired ones, and those idle for more than five seconds, are closed before
			// each request.
			mgr.closeExpiredConnections();
			mgr.closeIdleConnections(5, TimeUnit.SECONDS);
		}else{

			 // Sets a 30 s connect timeout, turns off redirects and allows at most 10 pooled
			 // connections in total.
			 HttpParams params = new BasicHttpParams();
			 HttpConnectionParams.setStaleCheckingEnabled(params, false);
			 HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			 HttpConnectionParams.setSocketBufferSize(params, 8192);
			 HttpClientParams.setRedirecting(params, false);
			 ConnManagerParams.setMaxTotalConnections(params, 10);

			 SchemeRegistry schemeRegistry = new SchemeRegistry();
			 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			 // HTTPS uses the platform SSLCertificateSocketFactory with a 30 s handshake timeout
			 // and no session cache.
			 schemeRegistry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(30 * 1000,null), 443));

			 ClientConnectionManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
			 client =  new DefaultHttpClient(cm,params);

		}

		return client;
	}

	/**
	 * Writes the method, the URI and each header at debug level before the request runs.
	 */
	private final static void logRequest(HttpUriRequest request){
		AppLogger.debug("KiiCloudEngine", request.getMethod()  + " "+ request.getURI());

		for(Header header: request.getAllHeaders() ){
			// keep the bearer token out of the log
			String value = "Authorization".equalsIgnoreCase(header.getName()) ? "****" : header.getValue();
			AppLogger.debug("KiiCloudEngine", header.getName()+": "+ value);
		}

	}

}

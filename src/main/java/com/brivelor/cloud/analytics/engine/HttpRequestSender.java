/*
 * Sends Apache HttpClient requests through one shared client, built on first use. It copies the
 * status, the body text, the first ETag and the Content-Type into an HttpResult. send does not
 * interpret the status: every response, 4xx and 5xx included, comes back as a result, while
 * connection and read failures surface as IOException. Building the client is synchronized so that
 * concurrent first calls create only one.
 */
package com.brivelor.cloud.analytics.engine;

import android.net.SSLCertificateSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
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

/**
 * Helper class to send a HTTP request.
 */
public class HttpRequestSender {
    // One shared client, so that all requests use the same connection pool.
    private static HttpClient httpClient = null;

    /**
     * Reads the whole body line by line into one string. Line breaks are dropped, so a multi-line
     * body is joined without newlines. The reader is closed in the finally block, and nothing is
     * read when the response has no entity.
     */
    public static HttpResult send(HttpUriRequest httpReq) throws IOException {
        BufferedReader bufReader = null;
        HttpResult result = new HttpResult();
        try {
            HttpClient client = getClient();
            Logger.info("KiiAnalyticsEngine", httpReq.getMethod() + " "
                    + httpReq.getURI());
            for (int i = 0; i < httpReq.getAllHeaders().length; i++) {
                Logger.info("KiiAnalyticsEngine", "request:"
                        + httpReq.getAllHeaders()[i]);
            }

            HttpResponse response = client.execute(httpReq);
            int statusCode = response.getStatusLine().getStatusCode();
            Logger.debug("KiiAnalyticsEngine", "Http status code:" + statusCode);
            StringBuilder sb = new StringBuilder();
            // A 204 response, or any other without an entity, leaves the body empty.
            if (statusCode != 204 && response.getEntity() != null) {
                String line;
                // InputStreamReader without a charset argument decodes with the platform default
                // rather than the charset the response declares.
                bufReader = new BufferedReader(new InputStreamReader(response
                        .getEntity().getContent()));
                line = bufReader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = bufReader.readLine();
                }
                Logger.info("KiiAnalyticsEngine",
                        "Client.apiRequest(): Response: " + sb.toString());
            }

            result.statusCode = response.getStatusLine().getStatusCode();
            result.body = sb.toString();
            // Only the first ETag header is kept; with none, etag stays null.
            Header etagHeader[] = response.getHeaders("ETag");
            if (etagHeader != null && etagHeader.length > 0) {
                result.etag = etagHeader[0].getValue();
            }
            // contentType stays null when the header is absent, which isValidationError treats as
            // not a validation error.
            Header typeHeader = response.getFirstHeader("Content-Type");
            if (typeHeader != null) {
                result.contentType = typeHeader.getValue();
            }
        } finally {
            if (bufReader != null) {
                bufReader.close();
            }
        }
        return result;
    }

    /**
     * Returns the cached client after the first call. The method is synchronized so two threads
     * cannot both find the field null and each build a client.
     */
    private synchronized static HttpClient getClient() {
        final HttpParams httpParams;
        final ClientConnectionManager connectionManager;
        final SchemeRegistry schemeRegistry;

        if (httpClient != null) {
            return httpClient;
        }

        httpParams = new BasicHttpParams();
        // Turning stale checking off skips testing a pooled connection before each request, at the
        // risk of reusing one the server has closed.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        // 30-second connect timeout; no socket read timeout is set here, so the library's default
        // applies.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        // Redirects are not followed, so a 3xx response is returned as the result and the event
        // store treats it as a failed upload.
        HttpClientParams.setRedirecting(httpParams, false);

        // At most 10 pooled connections in total.
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);

        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        // HTTPS sockets come from the platform factory with a 30-second handshake timeout and no
        // session cache.
        schemeRegistry.register(new Scheme("https",
                SSLCertificateSocketFactory.getHttpSocketFactory(
                        30 * 1000, /* timeout */
                        null /* SSLSessionCache */
                ), 443));

        // A thread-safe pool lets the single shared client serve concurrent callers.
        connectionManager = new ThreadSafeClientConnManager(httpParams,
                schemeRegistry);
        httpClient = new DefaultHttpClient(connectionManager,
                httpParams);

        return httpClient;
    }
}

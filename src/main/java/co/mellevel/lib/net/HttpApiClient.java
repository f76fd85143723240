/*
 * Sends HTTP GET and POST requests through one shared client and returns the response body as a
 * UTF-8 string. postJson, postJsonWithHeaders, postBytes and get all lead into request. request
 * opens each connection through openConnection, writes a body only when one is given, and retries
 * I/O failures until maxRetries attempts have been made. Timeout, retry count and debug flag are
 * fields of the single instance, so a setter call changes the behaviour for every later caller.
 * readAll and closeQuietly are static helpers for draining and closing streams.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple HTTP API client
 */
public class HttpApiClient {
    /**
     * Log tag is the fully qualified class name; it is used only when debug is on.
     */
    public static final String logTag = HttpApiClient.class.getName();

    private SSLSocketFactory sslSocketFactory;
    private int timeoutMillis = 10000;
    private int maxRetries = 2;
    private boolean debug = false;

    private static HttpApiClient instance;

    /**
     * Lazily creates the single client, checking once without the lock and again inside it, so
     * concurrent first calls build only one instance.
     */
    public static HttpApiClient getInstance() {
        if (instance == null) {
            synchronized (HttpApiClient.class) {
                if (instance == null) {
                    instance = new HttpApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Reapplies the field defaults (2 attempts, 10 000 ms) through the setters.
     */
    private HttpApiClient() {
        setMaxRetries(maxRetries);
        setTimeout(timeoutMillis);
    }

    public String postJson(String url, JSONObject data)
            throws URISyntaxException, JSONException, IOException {
        return postJsonWithHeaders(url, null, data);
    }

    /**
     * A null payload is sent as an empty JSON object; the body is encoded as UTF-8 and the
     * response is returned undecoded as a string.
     */
    public String postJsonWithHeaders(String url, Map<String, String> headers, JSONObject data)
            throws URISyntaxException, JSONException, IOException {
        if (data == null) {
            data = new JSONObject();
        }

        if (debug) {
            Log.d(logTag, "POSTING to:" + url);
            Log.v(logTag, data.toString());
        }

        String jsonString = postBytes(url, headers, data.toString().getBytes("UTF-8"), "application/json; charset=utf-8");

        if (debug) {
            Log.d(logTag, "RESPONSE:" + jsonString);
        }

        return jsonString;
    }

    /**
     * Always a POST, because request treats any non-null byte array as a request body.
     */
    public String postBytes(String url, Map<String, String> headers, byte[] bytes, String contentType) throws URISyntaxException, IOException {
        return request(url, headers, bytes, contentType);
    }

    /**
     * Passing no body makes request skip all POST setup, so the connection keeps
     * HttpURLConnection's default GET method.
     */
    public String get(String url, Map<String, String> headers) throws URISyntaxException, IOException {
        if (debug) {
            Log.d(logTag, "GETTING:" + url);
        }

        String jsonString = request(url, headers, null, null);

        if (debug) {
            Log.d(logTag, "RESPONSE:" + jsonString);
        }

        return jsonString;
    }

    /**
     * Runs one request per loop pass and exits only by returning a 200 body or by throwing. With
     * maxRetries 2, a first I/O failure loops again, and a second failure is rethrown. A non-200
     * code, or any non-I/O error, ends the loop at once.
     */
    private String request(String url, Map<String, String> headers, byte[] data, String contentType) throws URISyntaxException, IOException {
        for (int attempt = 1; ; attempt++) {
            InputStream in = null;
            OutputStream out = null;
            IOException responseError;
            try {
                HttpURLConnection conn = openConnection(url, headers);
                // Only requests that carry a body are switched to POST and write their payload
                // before the status is read.
                if (data != null) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);

                    conn.setRequestMethod("POST");
                    // Callers that give no content type get form encoding.
                    if (contentType == null) {
                        contentType = "application/x-www-form-urlencoded";
                    }

                    conn.setRequestProperty("Content-Type", contentType);
                    out = new DataOutputStream(conn.getOutputStream());
                    out.write(data);
                    out.flush();
                }

                // Reading the status code sends the request if writing the body had not already
                // done so.
                int responseCode = conn.getResponseCode();
                if (debug) {
                    Log.d(logTag, "Request response Code: " + responseCode);
                }

                if (responseCode == 200) {
                    in = new BufferedInputStream(conn.getInputStream());
                    // A body that is marked gzip-encoded is unwrapped before being decoded as
                    // UTF-8.
                    if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                        in = new GZIPInputStream(in);
                    }
                    return new String(readAll(in), "UTF-8");
                }
                // A non-200 response is reported at once, without another attempt
                responseError = new IOException("Request response code:" + responseCode);
            } catch (IOException ex) {
                // I/O failures are retried until maxRetries attempts were made
                if (attempt >= maxRetries) {
                    throw ex;
                }
                continue;
            } catch (Throwable ex) {
                if (debug) {
                    Log.w(logTag, "Request " + url + " exception:\r\n" + ex.getMessage());
                }
                throw new IOException(ex.getMessage());
            } finally {
                // Runs on return, continue and throw alike, so each attempt's streams are closed
                // before the next attempt starts.
                closeQuietly(in);
                closeQuietly(out);
            }
            // Reached only when the status was not 200, after the finally block has closed the
            // streams.
            throw responseError;
        }
    }

    /**
     * The first call builds the SSL socket factory, caches it and installs it as the default for
     * all HttpsURLConnection instances in the process. Each call then applies the shared timeout
     * to both connecting and reading.
     */
    private HttpURLConnection openConnection(final String url, final Map<String, String> headers) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        if (sslSocketFactory == null) {
            sslSocketFactory = createSslSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(timeoutMillis);
        conn.setConnectTimeout(timeoutMillis);
        // Set before the caller's headers, so a User-Agent entry in headers replaces it.
        conn.setRequestProperty("User-Agent", "All-Connected");
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        return conn;
    }

    /**
     * Counts total attempts, not extra ones: a value of 1 or less makes the first I/O failure
     * final.
     */
    public HttpApiClient setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public HttpApiClient setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Used for both the connect and the read timeout of every later connection.
     */
    public HttpApiClient setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /**
     * Reads until end of stream and returns exactly the bytes read; an empty stream yields a
     * zero-length array.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[0];
        int target = 0;
        while (target < Integer.MAX_VALUE) {
            int readSize;
            if (target >= buffer.length) {
                // The buffer grows by its own length plus 1024 bytes each time it fills: 0 to
                // 1024, then to 3072, then to 7168. The size is capped so that target plus
                // readSize cannot pass Integer.MAX_VALUE.
                readSize = Math.min(Integer.MAX_VALUE - target, buffer.length + 1024);
                if (buffer.length < target + readSize) {
                    buffer = Arrays.copyOf(buffer, target + readSize);
                }
            } else {
                // After a short read, the next read only fills the space still free in the current
                // buffer.
                readSize = buffer.length - target;
            }

            int ret = in.read(buffer, target, readSize);
            if (ret < 0) {
                break;
            } else {
                target += ret;
            }
        }

        // Trims the unused tail, e.g. 1500 bytes read into a 3072-byte buffer become a 1500-byte
        // array.
        if (buffer.length != target) {
            buffer = Arrays.copyOf(buffer, target);
        }

        return buffer;
    }

    /**
     * Accepts null, and prints any close failure instead of throwing, so errors while closing in
     * finally blocks cannot replace the real result or exception.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Called once per process, from openConnection; null key managers mean that no client
     * certificate is presented.
     */
    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // The platform's default trust managers verify the server certificate chain
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new SecureRandom());

        return sc.getSocketFactory();
    }
}

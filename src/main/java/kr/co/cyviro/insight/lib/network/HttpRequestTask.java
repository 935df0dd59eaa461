/*
 * Sends one request built from a fixed URL, body, method and timeout on a new thread and posts one
 * result to the main looper through RequestCallback. The body is written as UTF-8 text, and the
 * status is checked for 2xx before the answer is read. The whole answer must then parse as a JSON
 * object. The status code reached so far travels into onTimeout and onError, so a failure before
 * any answer reports 0.
 */
package kr.co.cyviro.insight.lib.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.cyviro.insight.lib.util.ErrorReporter;

/**
 * Sends one request on a background thread and hands exactly one callback to the main looper:
 * onSuccess for a 2xx answer whose body is a JSON object, onTimeout when the connection or the
 * answer takes longer than the timeout, onError otherwise.
 */
public class HttpRequestTask {

    public enum HttpMethod { POST }

    private final String url;
    private final String body;
    private final HttpMethod method;
    private final RequestCallback callback;
    private final int timeoutMs;

    /**
     * timeoutMs applies separately to connecting and to each read, so a slow answer that keeps
     * sending can take longer than timeoutMs in total.
     */
    public HttpRequestTask(String url, String body, HttpMethod method, RequestCallback callback, int timeoutMs) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.callback = callback;
        this.timeoutMs = timeoutMs;
    }

    public void execute() {
        // Each execute starts a new thread; calling it twice sends the request twice.
        new Thread(this::run).start();
    }

    private void run() {
        Handler main = new Handler(Looper.getMainLooper());
        // Kept outside the try so the catch blocks can report it; it stays 0 when the failure
        // comes before a status is known.
        int code = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // Any non-2xx status, e.g. 404 (404 / 100 = 4), becomes an IOException so it reaches
            // onError with its code; the error body is not read.
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the answer in 4 KB blocks until the stream ends.
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            }
            // An empty or non-object body throws JSONException, which lands in the general catch
            // and calls onError with the 2xx code.
            JSONObject result = new JSONObject(answer.toString("UTF-8"));
            main.post(() -> {
                try {
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    ErrorReporter.logError(e, callback);
                }
            });
        } catch (SocketTimeoutException e) {
            // Copied into a local that does not change, so the lambda can capture it.
            int timeoutCode = code;
            main.post(() -> callback.onTimeout(timeoutCode));
        } catch (Exception e) {
            int errorCode = code;
            main.post(() -> callback.onError(errorCode, e.toString()));
        }
    }
}

/*
 * Sends a GET to the given URL, reads the whole body as UTF-8 JSON and wraps result, message and
 * data in an ApiResponse. Any IO or JSON error gives a response with success false and null
 * fields, so this method never returns null.
 */
package network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import response.ApiResponse;

/**
 * 도서관 웹 API 호출 (HTTP GET, JSON 응답 {"result", "message", "data"}).
 */
public class ApiClient {

    public static ApiResponse request(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // Reads 4096-byte chunks until read returns -1. A read can return fewer bytes than
                // the buffer holds, so only n bytes are copied.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Runs even when reading throws, before the exception reaches the catch below.
                conn.disconnect();
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // The null fallback keeps absent fields null instead of empty. data keeps whatever
            // JSON type the server sent.
            return new ApiResponse(true, json.optString("result", null), json.optString("message", null), json.opt("data"));
        } catch (IOException | JSONException e) {
            // 통신 실패
            return new ApiResponse(false, null, null, null);
        }
    }

    public static ApiResponse requestData(String url) {
        // Same call as request, with identical behaviour.
        return request(url);
    }
}

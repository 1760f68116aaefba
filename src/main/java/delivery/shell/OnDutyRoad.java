package delivery.shell;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON POSTs to the company's server, carrying the WebView's cookie for that origin.
 */
final class OnDutyRoad {

    /** The on-duty route. */
    static final String PATH = "/api/driver/on-duty";

    /** Connect and read timeouts. */
    private static final int CONNECT_MS = 15_000;
    private static final int READ_MS = 20_000;

    /** Answers larger than this are refused. */
    private static final int MAX_ANSWER_BYTES = 256 * 1024;

    static final class Reply {
        final int status;
        final String body; // null when the answer was not a 200

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Sender {
        Reply send(String origin, String body) throws IOException;
    }

    /** The sender {@link #send} uses; replaceable. */
    static Sender sender = OnDutyRoad::post;

    private OnDutyRoad() {
    }

    static Reply postWithCookie(String origin, String path, String body, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            // A 3xx comes back as its own status with a null body and is never followed, so the
            // Cookie header only reaches this origin.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_MS);
            connection.setReadTimeout(READ_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", origin);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", "DeliveryShell/0.3.5 (merchant)");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters: an Arabic word of 5 letters is
            // 10 bytes. It must be set before getOutputStream.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // Every status but 200, other 2xx included, gives a null body, and the answer is not
            // read.
            if (status != HttpURLConnection.HTTP_OK) return new Reply(status, null);
            try (InputStream in = connection.getInputStream()) {
                return new Reply(status, readBounded(in));
            }
        } finally {
            // Runs on every path, a timeout or an oversized answer included.
            connection.disconnect();
        }
    }

    /** A POST to {@link #PATH}. */
    static Reply post(String origin, String body) throws IOException {
        return postTo(origin, PATH, body);
    }

    /** Answers 401 without a request when no cookie is held for the origin. */
    static Reply postTo(String origin, String path, String body) throws IOException {
        String cookie = cookieFor(origin);
        // With no cookie, no request is made, and the answer looks the same as a 401 from the
        // server.
        if (cookie == null) return new Reply(HttpURLConnection.HTTP_UNAUTHORIZED, null);
        return postWithCookie(origin, path, body, cookie);
    }

    /** One attempt through {@link #sender}; {@code null} when it failed. */
    static Reply send(String origin, String body) {
        try {
            // Any failure, a runtime one included, becomes null, which is distinct from a Reply
            // with a non-200 status.
            return sender.send(origin, body);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private static String readBounded(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
            // The size is checked after each chunk of up to 4096 bytes, so 262144 bytes pass and
            // one byte more fails.
            if (out.size() > MAX_ANSWER_BYTES) {
                throw new IOException("the road's answer is larger than any it gives");
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The cookies held for {@code origin}, as a Cookie header value, or
     * {@code null} when there are none.
     */
    static String cookieFor(String origin) {
        try {
            String cookie = CookieManager.getInstance().getCookie(origin);
            // A blank cookie string counts as none.
            return cookie == null || cookie.trim().isEmpty() ? null : cookie;
        } catch (RuntimeException exception) {
            // CookieManager may throw; that counts as no cookie.
            return null;
        }
    }

    /** Is a cookie of this name held for the origin? */
    static boolean holdsCookie(String origin, String name) {
        String cookie = cookieFor(origin);
        if (cookie == null || name == null) return false;
        for (String pair : cookie.split(";")) {
            // Matching on "name=" keeps "sid" from matching "sid2=…". trim drops the space after
            // each ';'. An empty value such as "sid=" still counts as held.
            if (pair.trim().startsWith(name + "=")) return true;
        }
        return false;
    }
}

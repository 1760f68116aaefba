package delivery.shell;

import delivery.shell.core.DirectoryUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads an update from the directory over https only, resuming a
 * partly downloaded file and never accepting more bytes than promised.
 */
final class UpdateDownload {

    private static final int TIMEOUT_MS = 10_000;
    /** The folder under the directory's base that holds the updates. */
    static final String FOLDER = "apps";

    /** A transport, swappable so it can be replaced in tests. */
    @FunctionalInterface
    interface Fetcher {
        /** Fills `into`, never past `size` bytes, resuming what it already
         *  holds; throws {@link TooLarge} when the body is longer. */
        void fetch(String url, long size, File into) throws IOException;
    }

    /**
     * The real transport; tests replace fetcher and leave this as it is.
     */
    static final Fetcher HTTPS = UpdateDownload::get;

    /** The transport in use. */
    static Fetcher fetcher = HTTPS;

    private UpdateDownload() {}

    /** The address of a file in the update folder under the given base. */
    static String url(String from, String apk) {
        return DirectoryUrls.checkedBase(from) + "/" + FOLDER + "/" + apk;
    }

    private static void get(String url, long promised, File out) throws IOException {
        HttpURLConnection opened = (HttpURLConnection) new URL(url).openConnection();
        // The check is on the connection's class, so a plain http address is refused before any
        // request is sent.
        if (!(opened instanceof HttpsURLConnection)) {
            opened.disconnect();
            throw new IOException("an update is fetched over https only");
        }
        HttpsURLConnection http = (HttpsURLConnection) opened;
        try {
            // A file shorter than promised is resumed; anything else starts over.
            long have = out.isFile() && out.length() < promised ? out.length() : 0L;
            // Redirects are not followed, so a 3xx answer fails the status check below instead of
            // fetching from elsewhere.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS * 3);
            http.setUseCaches(false);
            http.setRequestProperty("Accept",
                    "application/vnd.android.package-archive, application/octet-stream");
            // An uncompressed body keeps the counted bytes equal to the file's bytes.
            http.setRequestProperty("Accept-Encoding", "identity");
            http.setRequestProperty("User-Agent", "delivery-shell/0.3.5");

            if (have > 0) {
                http.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int status = http.getResponseCode();
            // A range asked and granted, or the whole file.
            boolean ranged = have > 0 && status == HttpURLConnection.HTTP_PARTIAL;
            // A 200 to a range request is the whole file; it is accepted and, with ranged false,
            // overwrites from the start.
            if (status != HttpURLConnection.HTTP_OK && !ranged) {
                throw new IOException("the directory answered " + status);
            }
            long counting = ranged ? have : 0L;
            // A partial body is measured against what is still missing.
            if (http.getContentLengthLong() > promised - counting) {
                throw new TooLarge();
            }
            try (InputStream source = http.getInputStream();
                 OutputStream sink = new FileOutputStream(out, ranged)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    counting += read;
                    // Checked before writing, so the file never holds more than the promised
                    // bytes.
                    if (counting > promised) {
                        throw new TooLarge();
                    }
                    sink.write(buffer, 0, read);
                }
            }
        } finally {
            http.disconnect();
        }
    }

    /** The body was longer than the version file promised. */
    static final class TooLarge extends IOException {
        private static final long serialVersionUID = 1L;
        TooLarge() {
            super("the file is larger than the version file says");
        }
    }
}

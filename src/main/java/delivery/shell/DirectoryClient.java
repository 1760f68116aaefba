package delivery.shell;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.DirectoryUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Asks the directory over https. The answers are files, and nothing else is sent out. */
final class DirectoryClient {
    private DirectoryClient() {
    }

    /** An entry file and its signature together, as the directory sends them. */
    static final class Answer {
        final byte[] entryBytes;
        /** `null` when the directory has no signature for the entry. */
        final byte[] signatureFile;

        Answer(byte[] entryBytes, byte[] signatureFile) {
            this.entryBytes = entryBytes;
            this.signatureFile = signatureFile;
        }
    }

    /**
     * The directory's answer that names nothing (404 or 410) — a code with nothing under it,
     * told apart from a directory that could not be reached.
     */
    static final class UnknownCode extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** The longest signature file taken. */
    static final int MAX_SIGNATURE_FILE = 400;

    /**
     * Carries the same version text as CompanyStore.appVersion.
     */
    private static final String USER_AGENT = "delivery-shell/0.3.5";
    private static final int TIMEOUT_MS = 10_000;

    /**
     * Fetches the entry and its signature: the format-two files first, the older ones when the
     * directory has no format-two entry for the code. A missing signature comes back as `null`.
     */
    static Answer fetch(String base, String code) throws IOException, UnknownCode {
        byte[] entryBytes;
        try {
            // The 4096-byte limit matches the store's read limit, so a fetched entry can be read
            // back once saved.
            entryBytes = files.get(DirectoryUrls.formatTwoEntryUrl(base, code), DirectoryEntry.MAX_BYTES);
        } catch (UnknownCode noFormatTwoEntry) {
            entryBytes = files.get(DirectoryUrls.entryUrl(base, code), DirectoryEntry.MAX_BYTES);
            // The signature always comes from the same format as the entry; the two are never
            // mixed.
            return new Answer(entryBytes, signature(DirectoryUrls.signatureUrl(base, code)));
        }
        return new Answer(entryBytes, signature(DirectoryUrls.formatTwoSignatureUrl(base, code)));
    }

    /**
     * Only "not found" becomes a missing signature. Other failures still fail the whole fetch.
     */
    private static byte[] signature(String url) throws IOException {
        try {
            return files.get(url, MAX_SIGNATURE_FILE);
        } catch (UnknownCode notSent) {
            return null;
        }
    }

    /** Fetches the entry's logo file. */
    static byte[] logo(String base, String logo) throws IOException, UnknownCode {
        return files.get(DirectoryUrls.logoUrl(base, logo), 65536);
    }

    /**
     * The one way this client speaks, so the parts verifying can be tried without a network:
     * tests substitute it through `files`.
     */
    interface Files {
        byte[] get(String url, int maxLength) throws IOException, UnknownCode;
    }

    static final Files HTTPS = DirectoryClient::get;

    /** Test-visible seam — {@link #HTTPS} outside the tests. */
    static Files files = HTTPS;

    /** Fetches one file over https only, refusing one longer than `limit`. */
    private static byte[] get(String url, int limit) throws IOException, UnknownCode {
        HttpURLConnection plain = (HttpURLConnection) new URL(url).openConnection();
        if (!(plain instanceof HttpsURLConnection)) {
            plain.disconnect();
            throw new IOException("the directory is asked over https only");
        }
        HttpsURLConnection https = (HttpsURLConnection) plain;
        try {
            // With redirects off, a 3xx ends as an IOException below, so no answer comes from an
            // address other than the one asked.
            https.setInstanceFollowRedirects(false);
            https.setConnectTimeout(TIMEOUT_MS);
            https.setReadTimeout(TIMEOUT_MS);
            // Caches are off, so each ask reaches the directory.
            https.setUseCaches(false);
            https.setRequestProperty("Accept", "text/plain, image/png");
            https.setRequestProperty("User-Agent", USER_AGENT);
            int status = https.getResponseCode();
            // 404 and 410 say the code holds nothing; any other failure is only a failed ask.
            if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
                throw new UnknownCode();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("the directory answered " + status);
            }
            try (InputStream body = https.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int read; (read = body.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    // Checked after each chunk, so at most limit + 1024 bytes are held before the
                    // answer is refused.
                    if (out.size() > limit) {
                        throw new IOException("the directory's answer is longer than an entry can be");
                    }
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on every path, including UnknownCode and the over-length refusal.
            https.disconnect();
        }
    }
}

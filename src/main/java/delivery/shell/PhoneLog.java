package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.Hex;
import delivery.shell.core.Places;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small, bounded log of the phone app's own signals, kept per place in a file and posted to
 * that place's server.
 */
final class PhoneLog {

    /** Where the rows are posted. */
    static final String PATH = "/api/phone-app/log";

    /** Bounds: at most this many waiting rows, and messages cut to this length. */
    static final int MOST_WAITING = 20;
    static final int MESSAGE_MAX = 200;

    private static final String FILE = "phone-log.txt";
    private static final String SESSION = "session";
    private static final String SIGNED_IN = "signedIn";
    /** A file larger than this is not read. */
    private static final int MAX_FILE = 64 * 1024;

    /** The places whose rows are being sent right now. */
    private static final Set<Integer> SENDING = Collections.synchronizedSet(new HashSet<>());

    /** One thread for sending. */
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();

    static final String READER_FAILED = "READER_FAILED";
    static final String ENGINE_CRASH = "ENGINE_CRASH";
    static final String NOTICES_FAILING = "NOTICES_FAILING";
    static final String UPDATE_FAILED = "UPDATE_FAILED";
    static final String STATUS = "STATUS";

    /** The posting seam, replaceable in tests. */
    interface Road {
        OnDutyRoad.Reply send(String origin, String body) throws IOException;
    }

    static Road road = (origin, body) -> OnDutyRoad.postTo(origin, PATH, body);

    /** Where sending runs. */
    static Executor work = BACKGROUND;

    private PhoneLog() {
    }

    /** Record one signal, in the folder of whichever company is on this screen. */
    static void add(Context context, String kind, String message) {
        add(context, PersonLanguage.screenPlace(context), kind, message);
    }

    /** Record one signal for this place, then send the waiting rows in the background. */
    static synchronized void add(Context context, int place, String kind, String message) {
        // Line breaks become spaces so a message stays on one line. Trimming comes before the
        // empty check, so a message of only whitespace is dropped.
        String clean = message == null ? "" : message.trim().replace('\n', ' ').replace('\r', ' ');
        if (clean.isEmpty()) return;
        // Cut after cleaning: a 250-character message keeps its first 200.
        if (clean.length() > MESSAGE_MAX) clean = clean.substring(0, MESSAGE_MAX);
        List<JSONObject> waiting = waiting(context, place);
        // Taken when the row is written, so sendWaiting can hold back rows from a different
        // session.
        String session = sessionMark(context, place);
        try {
            waiting.add(new JSONObject()
                    .put("kind", kind)
                    .put("message", clean)
                    .put("appVersion", "0.3.5")
                    .put("androidVersion", Build.VERSION.RELEASE)
                    .put("deviceLabel", deviceLabel())
                    .put("at", System.currentTimeMillis())
                    .put(SIGNED_IN, session != null)
                    .put(SESSION, session == null ? JSONObject.NULL : session));
        } catch (JSONException neverHappens) {
            return;
        }
        while (waiting.size() > MOST_WAITING) waiting.remove(0);
        // Written before the send is scheduled, so the background send reads this row.
        write(context, place, waiting);
        DirectoryEntry entry = CompanyStore.load(context, place).entry;
        // With no directory entry the row stays in the file and is sent by a later add.
        if (entry != null) {
            Context app = context.getApplicationContext();
            work.execute(() -> sendWaiting(app, place, entry));
        }
    }

    /** Manufacturer and model, cut to 80 characters. */
    static String deviceLabel() {
        String label = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return label.length() > 80 ? label.substring(0, 80) : label;
    }

    static synchronized List<JSONObject> waiting(Context context, int place) {
        List<JSONObject> rows = new ArrayList<>();
        File file = file(context, place);
        // A missing file, or one over 64 KiB, reads as empty, and the next write replaces it.
        if (!file.isFile() || file.length() > MAX_FILE) return rows;
        try (InputStream in = new FileInputStream(file)) {
            // The cast cannot overflow, since the length was just bounded by MAX_FILE. Only the
            // bytes actually read are parsed.
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            int count;
            while (read < buffer.length && (count = in.read(buffer, read, buffer.length - read)) > 0) {
                read += count;
            }
            JSONArray array = new JSONArray(new String(buffer, 0, read, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
        } catch (IOException | JSONException unreadable) {
            return new ArrayList<>(); // an unreadable file counts as empty
        }
        return rows;
    }

    /** Posts the waiting rows once; at most one send per place at a time. */
    static void sendWaiting(Context context, int place, DirectoryEntry entry) {
        // A second caller returns at once, and its rows wait for a later send. The finally clause
        // always frees the place.
        if (!SENDING.add(place)) return;
        try {
            List<JSONObject> rows = waiting(context, place);
            if (rows.isEmpty()) return;
            if (OnDutyRoad.cookieFor(entry.origin) == null) return; // no cookie: the rows wait
            // Rows marked with another session are held back; unmarked rows go as they are.
            String session = sessionMark(context, place);
            JSONArray outgoing = new JSONArray();
            for (JSONObject row : rows) {
                // The isNull check is there because optString would turn a JSON null into "null".
                String marked = row.isNull(SESSION) ? null : row.optString(SESSION, null);
                // When no session is held now, every marked row is held back as well.
                if (marked != null && !marked.equals(session)) continue;
                // The signed-in and session marks never leave the phone.
                outgoing.put(withoutMarks(row));
            }
            if (outgoing.length() == 0) {
                // Every row that was read is dropped here, the held-back ones included.
                forgetSent(context, place, rows);
                return;
            }
            OnDutyRoad.Reply reply;
            try {
                reply = road.send(entry.origin, new JSONObject().put("rows", outgoing).toString());
            } catch (IOException | JSONException | RuntimeException failed) {
                return;
            }
            if (reply == null) return; // no answer: the rows wait
            // A rate-limited 200 keeps every row for a later send and learns no cookie name.
            if (reply.status == HttpURLConnection.HTTP_OK && reply.body != null
                    && reply.body.contains("\"rateLimited\":true")) {
                return;
            }
            if (reply.status == HttpURLConnection.HTTP_OK) learnCookieName(context, place, namedCookie(reply.body));
            // A 400 drops the sent rows too, so they are not retried.
            if (reply.status == HttpURLConnection.HTTP_OK
                    || reply.status == HttpURLConnection.HTTP_BAD_REQUEST) forgetSent(context, place, rows);
        } finally {
            SENDING.remove(place);
        }
    }

    /**
     * Rows are matched by their full JSON text, so rows added during the send survive, and
     * identical rows are all dropped.
     */
    private static synchronized void forgetSent(Context context, int place, List<JSONObject> rows) {
        Set<String> sent = new HashSet<>();
        for (JSONObject row : rows) sent.add(row.toString());
        List<JSONObject> rest = new ArrayList<>();
        for (JSONObject row : waiting(context, place)) {
            if (!sent.contains(row.toString())) rest.add(row);
        }
        write(context, place, rest);
    }

    /** Drop the rows written while signed in; keep the rest. */
    static synchronized void forget(Context context, int place) {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject row : waiting(context, place)) {
            if (!row.optBoolean(SIGNED_IN, false)) kept.add(row);
        }
        write(context, place, kept);
    }

    /** Wipe one place's whole file, signed in or not. */
    static synchronized void forgetAll(Context context, int place) {
        File file = file(context, place);
        if (file.exists() && !file.delete()) file.deleteOnExit();
    }

    /** Remember the session cookie name the server answered with. */
    static void learnCookieName(Context context, int place, String name) {
        if (name == null || name.isEmpty()) return;
        SharedPreferences prefs = ProcessPreferences.of(context, Places.preferences(NAMES, place));
        // An unchanged name is not written again.
        if (name.equals(prefs.getString(COOKIE_NAME, null))) return;
        prefs.edit().putString(COOKIE_NAME, name).apply();
    }

    /** A fingerprint of this place's session cookie, or {@code null} when none is held. */
    static String sessionMark(Context context, int place) {
        String name = ProcessPreferences.of(context, Places.preferences(NAMES, place)).getString(COOKIE_NAME, null);
        if (name == null) name = "courier".equals("merchant")
                ? OnDutyPrefs.sessionCookie(context)
                : MerchantNotices.sessionCookie(context, place);
        DirectoryEntry entry = CompanyStore.load(context, place).entry;
        String cookie = name != null && entry != null
                ? OnDutyRoad.cookieFor(entry.origin) : null;
        if (cookie == null) return null;
        for (String pair : cookie.split(";")) {
            String token = pair.trim();
            // The length check skips an empty value such as "sid=".
            if (token.startsWith(name + "=") && token.length() > name.length() + 1) {
                return fingerprint(token.substring(name.length() + 1));
            }
        }
        return null;
    }

    /** The first 16 hex chars of a value's SHA-256, or {@code null} when SHA-256 is unavailable. */
    static String fingerprint(String cookieValue) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(cookieValue.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, or 64 hex characters; only the first 16 are kept.
            return Hex.encode(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException none) {
            return null;
        }
    }

    /** The session cookie name in the server's answer, or null. */
    private static String namedCookie(String body) {
        try {
            // A null body parses as "", which fails and gives null.
            JSONObject answer = new JSONObject(body == null ? "" : body);
            // optString would turn a JSON null into "null".
            return answer.isNull("sessionCookie") ? null
                    : answer.optString("sessionCookie", null);
        } catch (JSONException notJson) {
            return null;
        }
    }

    /** The row without its signed-in and session marks. */
    private static JSONObject withoutMarks(JSONObject row) {
        try {
            // The row is copied through its text, so the caller's row keeps its marks.
            JSONObject copy = new JSONObject(row.toString());
            copy.remove(SIGNED_IN);
            copy.remove(SESSION);
            return copy;
        } catch (JSONException neverHappens) {
            return row;
        }
    }

    private static File file(Context context, int place) {
        return new File(new File(context.getFilesDir(), Places.entryFolder(place)), FILE);
    }

    private static void write(Context context, int place, List<JSONObject> rows) {
        File file = file(context, place);
        File folder = file.getParentFile();
        // If the folder cannot be made, nothing is written and the rows are lost.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) return;
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) array.put(row);
        // The whole list is rewritten each time. A file cut short mid-write reads back as empty.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException swallowed) {
            // Nothing is written; the rows are lost.
        }
    }

    /** Restores the default road and executor and deletes the files of places 0 to 5. */
    static void resetForTests(Context context) {
        road = (origin, body) -> OnDutyRoad.postTo(origin, PATH, body);
        work = BACKGROUND;
        // Only places 0 to 5 are wiped.
        for (int place = Places.SHARED; place <= Places.MOST; place++) {
            File file = file(context, place);
            if (file.exists() && !file.delete()) file.deleteOnExit();
        }
    }

    static final String NAMES = "phone-log-names";
    private static final String COOKIE_NAME = "cookieName";

}

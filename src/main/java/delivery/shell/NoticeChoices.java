package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;

import delivery.shell.core.Places;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kinds of notice a place knows, and which of them the person wants shown. The kinds come from
 * the catalogue the company's road sends (kept with its tag) and from the notices themselves, for
 * a kind the catalogue does not name yet.
 */
final class NoticeChoices {

    /** Per place, through Places.preferences. */
    static final String PREFERENCES = "notice-kinds";
    private static final String TAG = "tag";
    private static final String CATALOGUE = "catalogue";
    private static final String LEARNT = "learnt";
    /** Followed by the kind: whether the person wants it shown. */
    private static final String ON = "on:";
    private static final String FIRST_SHOWN = "firstShown";

    private NoticeChoices() {
    }

    /** One kind of notice, its titles in both languages and whether it asks something of the
     *  person. */
    static final class Kind {
        /** As PhoneNotices.plainKind gives it. */
        final String kind;
        final boolean needsAction;
        private final String titleAr;
        private final String titleEn;

        private Kind(String kind, boolean needsAction, String titleAr, String titleEn) {
            this.kind = kind;
            this.needsAction = needsAction;
            this.titleAr = titleAr;
            this.titleEn = titleEn;
        }

        String title(boolean arabic) {
            return arabic ? titleAr : titleEn;
        }

        /** The title of a summary that folds {@code n} notices of this kind. */
        String counted(boolean arabic, int n) {
            return title(arabic) + " (" + n + ")";
        }

        /** Read from one object of the catalogue or of the learnt list; null without a kind. */
        private static Kind read(JSONObject json) {
            if (json == null || json.optString("kind", "").isEmpty()) return null;
            return new Kind(PhoneNotices.plainKind(json.optString("kind")),
                    json.optBoolean("needsAction", false),
                    json.optString("titleAr", ""), json.optString("titleEn", ""));
        }
    }

    private static SharedPreferences of(Context context, int place) {
        return ProcessPreferences.of(context, Places.preferences(PREFERENCES, place));
    }

    /** Whether a kind nobody has chosen for is shown: in the courier build every kind starts on,
     *  in the merchant one each waits for the person's choice. */
    static boolean startsOn() {
        return "courier".equals("merchant");
    }

    /** The catalogue's kinds in its order, then the kinds learnt from notices it does not name. */
    static List<Kind> kinds(Context context, int place) {
        Map<String, Kind> known = new LinkedHashMap<>();
        SharedPreferences prefs = of(context, place);
        for (String kept : new String[] {
                prefs.getString(CATALOGUE, "[]"), prefs.getString(LEARNT, "[]") }) {
            JSONArray array;
            try {
                array = new JSONArray(kept);
            } catch (JSONException unreadable) {
                continue; // a list that does not read counts as empty
            }
            for (int i = 0; i < array.length(); i++) {
                Kind kind = Kind.read(array.optJSONObject(i));
                // The first naming of a kind wins, so the catalogue's titles stand over learnt ones.
                if (kind != null && !known.containsKey(kind.kind)) known.put(kind.kind, kind);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(known.values()));
    }

    /** The known kind of that name, or null. */
    static Kind kind(Context context, int place, String kind) {
        String plain = PhoneNotices.plainKind(kind);
        for (Kind known : kinds(context, place)) {
            if (known.kind.equals(plain)) return known;
        }
        return null;
    }

    /** Whether the person wants this kind shown. */
    static boolean isOn(Context context, int place, String kind) {
        return of(context, place).getBoolean(ON + PhoneNotices.plainKind(kind), startsOn());
    }

    /** Records the choice for one kind; returns whether it was recorded. */
    static boolean set(Context context, int place, String kind, boolean on) {
        return of(context, place).edit().putBoolean(ON + PhoneNotices.plainKind(kind), on).commit();
    }

    /** Records the same choice for every known kind; returns whether some kind is now chosen. */
    static boolean setAll(Context context, int place, boolean on) {
        List<Kind> all = kinds(context, place);
        SharedPreferences.Editor edit = of(context, place).edit();
        for (Kind kind : all) edit.putBoolean(ON + kind.kind, on);
        return edit.commit() && on && !all.isEmpty();
    }

    /** Whether any known kind is switched on. */
    static boolean anyOn(Context context, int place) {
        return !ringing(context, place).isEmpty();
    }

    /** The known kinds that are switched on. */
    static Set<String> ringing(Context context, int place) {
        Set<String> on = new HashSet<>();
        for (Kind kind : kinds(context, place)) {
            if (isOn(context, place, kind.kind)) on.add(kind.kind);
        }
        return on;
    }

    /** Remembers a kind seen in a notice, with the notice's titles, where no list names it yet. */
    static synchronized void learn(Context context, int place, String kind,
                                   String titleAr, String titleEn) {
        if (kind(context, place, kind) != null) return;
        SharedPreferences prefs = of(context, place);
        JSONArray learnt;
        try {
            learnt = new JSONArray(prefs.getString(LEARNT, "[]"));
        } catch (JSONException unreadable) {
            learnt = new JSONArray(); // a learnt list that does not read starts again
        }
        try {
            learnt.put(new JSONObject().put("kind", PhoneNotices.plainKind(kind))
                    .put("titleAr", titleAr).put("titleEn", titleEn));
        } catch (JSONException neverHappens) {
            return;
        }
        prefs.edit().putString(LEARNT, learnt.toString()).apply();
    }

    /** Keeps the catalogue the road sent, under its tag. A road that sends no catalogue holds
     *  the kept one current, so nothing changes then. */
    static synchronized void keepCatalogue(Context context, int place, String tag, JSONArray kinds) {
        if (kinds == null) return;
        SharedPreferences.Editor edit = of(context, place).edit()
                .putString(CATALOGUE, kinds.toString());
        if (tag == null) edit.remove(TAG);
        else edit.putString(TAG, tag);
        edit.apply();
    }

    /** The tag of the kept catalogue, sent to the road so it sends the catalogue only when it
     *  changed; null when none is kept. */
    static String tag(Context context, int place) {
        return of(context, place).getString(TAG, null);
    }

    /** Whether the first notices screen is still due here. Answering yes counts it as shown, since
     *  the caller shows it at once. */
    static boolean firstScreen(Context context, int place) {
        SharedPreferences prefs = of(context, place);
        if (prefs.getBoolean(FIRST_SHOWN, false)) return false;
        prefs.edit().putBoolean(FIRST_SHOWN, true).apply();
        return true;
    }
}

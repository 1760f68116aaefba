package delivery.shell;

import java.util.Collections;

/** What the road answers, read from its JSON. */
final class OnDutyAnswer {

    final boolean stop;
    /** Why the road refused, or null; RATE_LIMITED is the one acted on. */
    final String refused;
    /** The notices the answer carries. */
    final java.util.List<Notice> notices;
    /** The mark after these notices, or -1 where the answer names none. */
    final long noticeMark;
    /** How often the road asks to be reported to, zero where it says nothing. */
    final int cadenceSeconds;
    /** The road's precise flag, false where it says nothing. */
    final boolean precise;
    /** Or null where this answer brought none. */
    final String sessionCookie;
    /** The tag the catalogue of kinds is kept under, or null. */
    final String kindsTag;
    /** The catalogue of kinds, kept raw. */
    final org.json.JSONArray kinds;

    private OnDutyAnswer(org.json.JSONObject json, boolean fromTheConfiguredRoad)
            throws org.json.JSONException {
        // Only "continue" from the configured road keeps things going. A missing "answer" throws,
        // so the whole answer reads as null. The reading for notices alone never looks at it.
        boolean wantsMore = fromTheConfiguredRoad
                && "continue".equals(json.getString("answer"));
        /* An answer read for its notices alone must name a mark, or it is not the
         * notice road's. */
        if (!fromTheConfiguredRoad && !json.has("noticeMark")) {
            throw new org.json.JSONException("not the notice road's answer: it names no mark");
        }
        this.stop = !wantsMore;
        // isNull is checked first, so a JSON null gives null rather than text.
        this.refused = json.isNull("refused") ? null : json.optString("refused", null);

        java.util.List<Notice> got = new java.util.ArrayList<>();
        org.json.JSONArray raw = json.optJSONArray("notices");
        // A missing "notices" gives an empty list. One notice without a readable id fails the
        // whole answer.
        for (int index = 0; raw != null && index < raw.length(); index++) {
            got.add(new Notice(raw.getJSONObject(index)));
        }
        this.notices = Collections.unmodifiableList(got);
        // A mark that is null, missing or not a number becomes -1.
        this.noticeMark = json.isNull("noticeMark") ? -1 : json.optLong("noticeMark", -1);
        this.cadenceSeconds = json.optInt("cadenceSeconds", 0);
        this.precise = json.optBoolean("precise", false);
        this.sessionCookie = json.isNull("sessionCookie")
                ? null : json.optString("sessionCookie", null);
        this.kindsTag = json.isNull("kindsTag") ? null : json.optString("kindsTag", null);
        this.kinds = json.optJSONArray("kinds");
    }

    /** null for anything but a document it can read. */
    static OnDutyAnswer parse(String body) {
        try {
            return new OnDutyAnswer(new org.json.JSONObject(body), true);
        } catch (org.json.JSONException | NullPointerException unreadable) {
            return null;
        }
    }

    /** An answer read for its notices alone; it always counts as asking to stop.
     *  null for anything but a document it can read. */
    static OnDutyAnswer parseNotices(String body) {
        try {
            return new OnDutyAnswer(new org.json.JSONObject(body), false);
        } catch (org.json.JSONException | NullPointerException unreadable) {
            return null;
        }
    }

    /** One notice, its words in both languages, and a link or null. */
    static final class Notice {
        final long id;
        final String kind;
        final String titleAr;
        final String titleEn;
        final String bodyAr;
        final String bodyEn;
        final String link;

        Notice(org.json.JSONObject json) throws org.json.JSONException {
            this.id = json.getLong("id");
            // Missing words read as empty, never null; only the link may be null.
            this.kind = json.optString("kind", "");
            this.titleAr = json.optString("titleAr", "");
            this.titleEn = json.optString("titleEn", "");
            this.bodyAr = json.optString("bodyAr", "");
            this.bodyEn = json.optString("bodyEn", "");
            this.link = json.isNull("link") ? null : json.optString("link", null);
        }
    }
}

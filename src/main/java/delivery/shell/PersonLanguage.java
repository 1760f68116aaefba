package delivery.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import delivery.shell.core.Places;

import java.util.Locale;

/**
 * What language this person's screen is in, kept per place as a preference.
 */
final class PersonLanguage {

    private static final String LANGUAGE = "language";

    static final String PREFERENCES = "person";

    private PersonLanguage() {
    }

    private static SharedPreferences of(Context context, int place) {
        return ProcessPreferences.of(context, Places.preferences(PREFERENCES, place));
    }

    /** Save his choice.  Anything but these two is refused: a stray value must not become "the language you chose". */
    static boolean keep(Context context, int place, String language) {
        // null is refused too, and the match is exact: "AR" or "en-US" is refused.
        if (!("ar".equals(language) || "en".equals(language))) return false;
        of(context, place).edit().putString(LANGUAGE, language).apply();
        return true;
    }

    /** What he chose here, or {@code null} if he has not. */
    static String kept(Context context, int place) {
        String stored = of(context, place).getString(LANGUAGE, null);
        // The value is checked again on reading, so anything else found under the key reads as no
        // choice.
        return "ar".equals(stored) || "en".equals(stored) ? stored : null;
    }

    /**
     * The language this screen will be in: the kept choice if there is one, otherwise English for an
     * English device and Arabic for any other.
     */
    static String language(Context context, int place) {
        String kept = kept(context, place);
        if (kept != null) return kept;
        // Only the first of the device's locales counts, and only its language: en-GB gives
        // English, fr gives Arabic.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale != null && "en".equals(locale.getLanguage()) ? "en" : "ar";
    }

    static boolean arabic(Context context, int place) {
        return "ar".equals(language(context, place));
    }

    /** Forget the choice, so the next {@link #language} falls back to the device. */
    static void forget(Context context, int place) {
        of(context, place).edit().remove(LANGUAGE).apply();
    }

    /** The place the screens read: the current company when there are several, otherwise 0. */
    static int screenPlace(Context context) {
        // With a single company, every screen reads and writes place 0.
        return Companies.several() ? Companies.current(context) : Places.SHARED;
    }

    /** A context in the kept language and its layout direction, or the given one when nothing is kept. */
    static Context wrap(Context context, int place) {
        String kept = kept(context, place);
        // Nothing kept: the context is returned unchanged, in the device's own configuration.
        if (kept == null) return context;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale locale = Locale.forLanguageTag(kept);
        configuration.setLocale(locale);
        // For "ar" this gives a right-to-left layout, for "en" left-to-right.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}

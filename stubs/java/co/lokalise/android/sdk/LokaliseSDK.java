// Stand-in for the Lokalise SDK: no translation service; keeps the app's chosen locale and applies it.
package co.lokalise.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

/** The bundled string resources are the translations; setLocale picks which ones show. */
public final class LokaliseSDK {

    private static final String PREFS = "lokalise_sdk";
    private static SharedPreferences prefs;
    private static Locale locale;
    private static boolean preRelease;

    private LokaliseSDK() {
    }

    public static synchronized void init(String sdkToken, String projectId, Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String language = prefs.getString("language", null);
        if (language != null) apply(new Locale(language, prefs.getString("country", "")));
    }

    public static void setPreRelease(boolean preRelease) {
        LokaliseSDK.preRelease = preRelease;
    }

    /** There is no server to ask: the bundled strings stay. */
    public static void updateTranslations() {
        Log.d("LokaliseSDK", "no translation service; bundled strings kept (pre-release " + preRelease + ")");
    }

    /** Chooses the language (and country) of the strings shown from now on, and keeps the choice. */
    public static synchronized void setLocale(String language, String country) {
        apply(new Locale(language, country == null ? "" : country));
        if (prefs != null) prefs.edit().putString("language", language).putString("country", country).apply();
    }

    private static void apply(Locale chosen) {
        locale = chosen;
        Locale.setDefault(chosen);
    }

    /** The chosen locale, or null when none was chosen. */
    public static synchronized Locale getLocale() {
        return locale;
    }
}

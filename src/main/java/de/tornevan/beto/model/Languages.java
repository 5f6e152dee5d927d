/*
 * Holds the fixed list of supported language codes and two helpers: one picks a preferred language
 * from a list, the other maps each listed Language to its display string. The display strings come
 * from a JSON object in a string resource, keyed by the same codes used in LANGUAGES.
 */
package de.tornevan.beto.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.tornevan.beto.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Languages {
    /**
     * These are separate instances from the entries in LANGUAGES, so contains and map lookups with
     * them depend on Language's equals.
     */
    public static Language ENGLISH = new Language("en");
    public static Language GERMAN = new Language("de");

    public static Language[] LANGUAGES = {
            new Language("de"),
            new Language("en"),
            new Language("ar"),
            new Language("fr"),
            new Language("bg"),
            new Language("cs"),
            new Language("da"),
            new Language("nl"),
            new Language("et"),
            new Language("fi"),
            new Language("el"),
            new Language("he"),
            new Language("hi"),
            new Language("hu"),
            new Language("id"),
            new Language("it"),
            new Language("ja"),
            new Language("ko"),
            new Language("lv"),
            new Language("lt"),
            new Language("ms"),
            new Language("mt"),
            new Language("no"),
            new Language("fa"),
            new Language("pl"),
            new Language("pt"),
            new Language("ro"),
            new Language("ru"),
            new Language("sk"),
            new Language("sl"),
            new Language("es"),
            new Language("sw"),
            new Language("th"),
            new Language("tr"),
            new Language("uk"),
            new Language("vi"),
            new Language("cy"),
    };

    /**
     * Prefers English, then German, then the list's first entry; an empty list also yields English
     * instead of failing on get(0).
     */
    public static Language getEnglishGermanOrFirst(List<Language> languages) {
        if (languages.size() == 0) {
            return ENGLISH;
        }
        if (languages.contains(ENGLISH)) {
            return ENGLISH;
        }
        if (languages.contains(GERMAN)) {
            return GERMAN;
        }
        return languages.get(0);
    }

    /**
     * Parses the whole resource JSON into a string-to-string map on every call, then copies one
     * entry per LANGUAGES code. A code missing from the JSON is stored with a null value, and
     * malformed JSON makes Gson throw.
     */
    public static Map<Language, String> getLanguageValueMap(Context context) {
        Map<Language, String> resultMap = new HashMap<>();
        String json = context.getString(R.string.settings_list_languages);
        Gson gson = new Gson();
        Map<String, String> map = gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
        for (Language language : LANGUAGES) {
            String value = map.get(language.getCode());
            resultMap.put(language, value);
        }
        return resultMap;
    }

    /**
     * Rebuilds and reparses the full map for every single lookup.
     */
    public static String getStringOfLanguage(Context context, Language language) {
        return getLanguageValueMap(context).get(language);
    }
}

/*
 * Looks up translated strings by key from per-language ".strings" asset files and caches each
 * table by name. localize picks the table ("main" when none is given) and the active language,
 * which falls back to the system locale as language_COUNTRY. getTranslations loads a table once
 * through getTranslationsFromResources, which tries the candidate file names in order and keeps
 * the first that parses. A key with no translation, or a table that failed to load, yields the key
 * itself.
 */
package com.norrino.calendarplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public final class Localization {

    // The message tag for cross application log
    private static final String TAG = "CalendarPlugin";

    /**
     * Filled lazily from the system language when null or empty; the only other assignment is
     * setDefaultLanguage.
     */
    private String activeLanguage;
    private String systemLanguage;
    private Context context;
    /**
     * Cache keyed by table name; a null value marks a table for which no candidate file loaded.
     */
    private HashMap<String, HashMap<String, String>> tables = new HashMap<>();

    public Localization(Context c) {
        context = c;
    }

    public String defaultLanguage() {
        return "en";
    }

    public String getActiveLanguage() {
        if (activeLanguage == null || activeLanguage.isEmpty()) {
            activeLanguage = getSystemLanguage();
        }

        return activeLanguage;
    }

    public String getActiveLanguageShort() {
        return shortLanguage(getActiveLanguage());
    }

    public String getSystemLanguage() {
        if (systemLanguage == null || systemLanguage.isEmpty()) {
            final Locale locale = Locale.getDefault();
            // Gives for example "en_US"; with an empty country the result is "en_".
            systemLanguage = locale.getLanguage() + "_" + locale.getCountry();
        }

        return systemLanguage;
    }

    private String shortLanguage(String language) {
        // For example "de_DE" becomes "de"; the input needs at least two characters.
        return language.substring(0, 2);
    }

    private HashMap<String, String> getTranslations(String tableName) {
        // Uses containsKey rather than a null check, so a cached null from a failed load is
        // returned without trying the assets again.
        if (!tables.containsKey(tableName)) {
            HashMap<String, String> table = getTranslationsFromResources(tableName);
            tables.put(tableName, table);
        }

        return tables.get(tableName);
    }

    public String localize(String key, String tableName) {
        String table = tableName;

        if (table == null || table.isEmpty()) {
            table = "main";
        }

        if (getActiveLanguage().isEmpty()) {
            return key;
        }

        final HashMap<String, String> translations = getTranslations(table);
        if (translations == null) {
            return key;
        }

        final String text = translations.get(key);

        return text != null ? text : key;
    }

    public String localize(String key) {
        return localize(key, "");
    }

    /**
     * For table "main" with active language "de_DE" the candidates are "de_DE_main", "de_main" and
     * "en_main", in that order.
     */
    public String[] translationFiles(String tableName) {
        final String[] paths = new String[3];
        paths[0] = translationFileName(tableName, getActiveLanguage(), false);
        paths[1] = translationFileName(tableName, getActiveLanguage(), true);
        paths[2] = translationFileName(tableName, defaultLanguage(), false);
        return paths;
    }

    private HashMap<String, String> getTranslationsFromResources(String tableName) {
        // The first candidate that opens and parses wins, so the full locale takes precedence over
        // the short language and then English.
        for (String path : translationFiles(tableName)) {
            final HashMap<String, String> table = loadTranslationsFromResources(path);
            if (table != null) {
                return table;
            }
        }

        return null;
    }

    private HashMap<String, String> loadTranslationsFromResources(String path) {
        final AssetManager assetManager = context.getAssets();

        try {
            assetManager.list("");
            final InputStream is = assetManager.open(path + ".strings");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            // Properties ends a key at its first space, so spaces inside the quoted key are escaped.
            final StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                final int start = line.indexOf('"');
                final int end = line.indexOf('"', start + 1);
                if (start >= 0 && end > start) {
                    line = line.substring(0, start) + line.substring(start, end).replace(" ", "\\ ") + line.substring(end);
                }
                text.append(line).append('\n');
            }
            final Properties properties = new Properties();
            properties.load(new StringReader(text.toString()));
            reader.close();
            is.close();

            final Enumeration<Object> keys = properties.keys();
            final HashMap<String, String> table = new HashMap<String, String>();

            // Entries look like "key" = "value"; so quotes and the trailing semicolon are stripped
            while(keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                final String value = properties.getProperty(key);
                // Worked example: the line "hi" = "Hallo"; is read by Properties as key "hi" with
                // quotes and value "Hallo"; with quotes, and the substrings give hi and Hallo.
                table.put(key.substring(1, key.length() - 1), value.substring(1, value.length() - 2));
            }

            return table;
        }
        catch (IOException e) {
            // A missing asset ends up here, and the null makes the caller move on to the next
            // candidate name.
            Log.e(TAG, "loadTranslationsFromResources.exception: " + e.getMessage());
            return null;
        }

    }

    private String translationFileName(String tableName, String language, boolean shortLanguage) {
        final String lang = shortLanguage ? shortLanguage(language) : language;
        // A null or empty table name gives just the language, for example "en".
        final String table = (tableName == null || tableName.isEmpty()) ? "" : "_" + tableName;

        return lang + table;
    }

    private void setDefaultLanguage() {
        activeLanguage = defaultLanguage();
    }

    public static native void setApplicationContext(Context context);
}

/*
 * Static accessors over one private preferences file. Every setter writes through apply, and each
 * getter supplies its own default when the key was never stored: false for the driving alert and
 * for ignoring groups, true for playing voice notes, and "Default" for the selected-language text.
 */
package com.landevel.speaknotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class SharedPreferencesHandler {
    private static final String PREFS_NAME = "custom_prefs";
    private static final String SELECTED_LANGUAGE_TEXT = "SELECTED_LANGUAGE_TEXT";
    private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
    private static final String LANGUAGE_COUNTRY = "COUNTRY";
    private static final String DRIVING_NOTIFICATION_ALERT = "DRIVING_NOTIFICATION_ALERT";
    private static final String SHOULD_REPRODUCE_AUDIO_NOTES = "SHOULD_REPRODUCE_AUDIO_NOTES";
    private static final String IGNORE_GROUP_MESSAGES = "IGNORE_GROUP_MESSAGES";
    private static final String REWARD_LAST_DATE = "REWARD_LAST_DATE";


    /**
     * Removes every stored key, so every getter falls back to its default afterwards.
     */
    static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The code and country saved here are what getLocale reads back.
     */
    static void setLanguage(Context context, String language_code, String country) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(LANGUAGE_CODE, language_code);
        editor.putString(LANGUAGE_COUNTRY, country);
        editor.apply();
    }

    /**
     * Example: code "es" with country "AR" gives new Locale("es", "AR"). A code that is "default",
     * or was never stored, gives the device default. An empty country gives a language-only
     * locale.
     */
    static Locale getLocale(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String language = settings.getString(LANGUAGE_CODE, "");
        String country = settings.getString(LANGUAGE_COUNTRY, "");

        Locale locale;
        Log.i("wtfapp", "Using language: " + language);
        Log.i("wtfapp", "Using country: " + country);
        if (language.equals("default") || (language.isEmpty())) {
            Log.i("wtfapp", "Using default Locale");
            locale = Locale.getDefault();
        } else {
            Log.i("wtfapp", "Using language " + language + " | country: " + country);

            locale = new Locale(language, country);
        }
        return locale;
    }


    /**
     * Stores display text only and is independent of the code and country that getLocale reads.
     */
    static void saveSelectedLanguage(Context context, String text) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SELECTED_LANGUAGE_TEXT, text);
        editor.apply();
    }

    static String getSelectedLanguageText(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(SELECTED_LANGUAGE_TEXT, "Default");
    }

    static boolean getDrivingNotificationStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(DRIVING_NOTIFICATION_ALERT, false);
    }

    /**
     * Read by NotificationListener before it posts the driving reminder.
     */
    static void setDrivingNotificationStatus(Context context, boolean newStatus) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(DRIVING_NOTIFICATION_ALERT, newStatus);
        editor.apply();
    }

    static void setShouldReproduceAudioNotes(Context context, boolean newStatus) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(SHOULD_REPRODUCE_AUDIO_NOTES, newStatus);
        editor.apply();
    }

    /**
     * Defaults to true, so voice notes are played until the user turns this off.
     */
    static boolean getShouldReproduceAudioNotes(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOULD_REPRODUCE_AUDIO_NOTES, true);
    }

    static void setIgnoreGroups(Context context, boolean newStatus) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(IGNORE_GROUP_MESSAGES, newStatus);
        editor.apply();
    }

    /**
     * Read for each WhatsApp message that the parser marks as a group message.
     */
    static boolean getIgnoreGroupsMessages(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(IGNORE_GROUP_MESSAGES, false);
    }

    /**
     * Stores the current time in epoch milliseconds; no getter in this class reads it.
     */
    static void saveRewardLastDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(REWARD_LAST_DATE, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns true for every context, without reading any stored value.
     */
    static boolean shouldShowAds(Context context) {
        return true;
    }
}

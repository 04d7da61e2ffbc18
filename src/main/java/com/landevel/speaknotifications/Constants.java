/*
 * Holds shared values: the log tag, the intent actions that MainActivity and
 * ConfigureLanguageFragment send to NotificationListener, language display texts, the spinner's
 * language list, an intent extra key and the audio stream the volume bar controls.
 */
package com.landevel.speaknotifications;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Constants {


    // Log tag
    final static String TAG = "wtfapp";

    // Notification status handler actions.
    final static String NOTIFICATION_STATUS_ACTION_STATUS_CHANGE = "status";
    final static String NOTIFICATION_STATUS_ACTION_UPDATE_LANGUAGE = "language";

    final static String ACTION_UPDATE_SPOKEN_MESSAGES = "UPDATE_SPOKEN_MESSAGES";

    //Language identifiers
    final static String ENGLISH_US = "English-US";
    final static String PORTUGUES_BR = "Português-BR";
    final static String CHINESE_CN = "China";
    final static String DEFAULT_DEVICE_LANGUAGE = "Default";
    final static String DEFAULT_LANGUAGE_CODE = "default";

    /**
     * Built once at class load, so entry 0 keeps the device language name from that moment; this
     * order is the spinner's position order.
     */
    static ArrayList<String> availableLanguages = new ArrayList<String>(Arrays.asList(Locale.getDefault().getDisplayLanguage(), PORTUGUES_BR, ENGLISH_US));

    final static String OPEN_FROM_NOTIFICATION_EXTRA = "OPEN_FROM_NOTIFICATION";

    final static int AUDIO_STREAM = AudioManager.STREAM_MUSIC;


}

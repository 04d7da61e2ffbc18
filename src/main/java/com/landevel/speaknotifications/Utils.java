/*
 * Builds Resources for a chosen locale without touching the app's own configuration: it copies the
 * current Configuration, sets the locale on the copy, and creates a context from it.
 */
package com.landevel.speaknotifications;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Locale;

public class Utils {
    @NonNull
    static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

}

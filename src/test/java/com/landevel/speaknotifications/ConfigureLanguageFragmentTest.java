/*
 * Drives the language dialog that MainActivity opens from its menu, and checks that a choice in
 * its spinner is saved in shared preferences and reaches a running NotificationListener.
 * openDialog clicks the menu item, runs the main looper so the dialog fragment is added under the
 * tag "dialog", and returns its spinner. choose selects a position and runs the looper again so
 * the selection callback has run before the caller checks the result. Each test starts from a
 * freshly set-up activity, with notification access granted and the listener's static flag
 * cleared.
 */
package com.landevel.speaknotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigureLanguageFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // serviceActive is a static field, so it is set here rather than relying on whatever value
        // a previous test left behind.
        NotificationListener.serviceActive = false;
        // Access is granted first so that starting the activity does not also open the
        // notification access screen.
        MainActivityTest.grantNotificationAccess(app, true);
        activity = MainActivityTest.start();
    }

    private Spinner openDialog() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_configure_language));
        // Showing a DialogFragment is a queued fragment transaction; idling the main looper
        // commits it, so findFragmentByTag finds the dialog on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ConfigureLanguageFragment dialog =
                (ConfigureLanguageFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        // The spinner is read straight from the fragment's field, so spinnerSelectLanguage must
        // stay reachable from this package.
        return dialog.spinnerSelectLanguage;
    }

    private void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingPortugueseSavesItAndTheListenerSpeaksPortuguese() {
        // The listener is created and switched on directly with a "status" intent carrying true,
        // as the main screen sends it; the test then takes the most recently created TextToSpeech
        // as the listener's engine.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onStartCommand(new Intent("status").putExtra("status", true), 0, 1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        Spinner spinner = openDialog();
        // The spinner must list Constants.availableLanguages in the same order, because positions
        // below are found with indexOf on that list.
        assertEquals(Constants.availableLanguages.size(), spinner.getAdapter().getCount());
        for (int i = 0; i < Constants.availableLanguages.size(); i++) {
            assertEquals(Constants.availableLanguages.get(i), spinner.getAdapter().getItem(i));
        }
        // Started services are cleared so that the next one read is the update caused by the
        // language choice, not anything queued at start-up.
        shadowOf(app).clearStartedServices();
        choose(spinner, Constants.availableLanguages.indexOf(Constants.PORTUGUES_BR));

        assertEquals(new Locale("pt", "BR"), SharedPreferencesHandler.getLocale(app));
        assertEquals(Constants.PORTUGUES_BR, SharedPreferencesHandler.getSelectedLanguageText(app));
        // The test expects the choice to start the listener with a "language" action; handing that
        // intent to onStartCommand by hand plays the system's part.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("language", update.getAction());
        listener.onStartCommand(update, 0, 2);
        assertEquals(new Locale("pt", "BR"), shadowOf(engine).getCurrentLanguage());
        // With Portuguese saved, the parser's sentence uses the Portuguese wording; the key's tag
        // ends in @s.whatsapp.net, so it is read as a private chat.
        assertEquals("Ana diz: oi",
                new WhatsAppMessageParser("Ana", "oi", "0|com.whatsapp|1|ana@s.whatsapp.net|10123", app).textToSpeak);

        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).dismiss();
        // Reopening after dismiss checks that the new dialog preselects the saved language rather
        // than the first entry.
        assertEquals(Constants.PORTUGUES_BR, openDialog().getSelectedItem());
    }

    @Test
    public void theDeviceLanguageEntrySavesTheDefault() {
        Spinner spinner = openDialog();
        // Position 0 is the device-language entry. An explicit locale is saved first so that
        // moving back to 0 is a real change; the test then expects the stored code "default",
        // getLocale falling back to Locale.getDefault(), and entry 0 as the saved label.
        choose(spinner, Constants.availableLanguages.indexOf(Constants.ENGLISH_US));
        assertEquals(new Locale("en", "US"), SharedPreferencesHandler.getLocale(app));
        choose(spinner, 0);
        assertEquals("default", app.getSharedPreferences("custom_prefs", 0).getString("LANGUAGE_CODE", null));
        assertEquals(Locale.getDefault(), SharedPreferencesHandler.getLocale(app));
        assertEquals(Constants.availableLanguages.get(0), SharedPreferencesHandler.getSelectedLanguageText(app));
    }
}

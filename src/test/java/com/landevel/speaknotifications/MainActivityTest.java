/*
 * Tests the main screen and holds the helpers that the other test classes share: granting or
 * revoking notification access through the secure setting, starting a fully set-up MainActivity,
 * reading the resource an ImageView's drawable came from, and finding events in the log that the
 * analytics and ad classes write. The tests cover saved settings shown at start, the access screen
 * flow, checkbox persistence, the volume bar, the feedback mail, the rate prompt and the ads. Each
 * test begins with access granted and NotificationListener.serviceActive cleared. Started
 * activities and dialogs are read from Robolectric's shadows, which record them instead of
 * launching them.
 */
package com.landevel.speaknotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void grantNotificationAccess(Context context, boolean granted) {
        // Writes the listener's flattened component name into enabled_notification_listeners, the
        // secure setting that lists the granted listeners; false writes null, which clears the
        // setting. Only this one component is ever written, so any other entry in the setting is
        // replaced.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(context, NotificationListener.class).flattenToString() : null);
    }

    static MainActivity start() {
        // setup runs create, start, postCreate, resume and visible, so both onCreate and onResume
        // have run before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** True when an event of this name, with this text in its bundle, reached the analytics stand-in. */
    static boolean logged(String event, String bundleText) {
        // The analytics class logs the event name, a space and the bundle's text. Matching on the
        // name plus a space keeps an event whose name merely begins with this one from matching,
        // and an empty bundleText matches any bundle.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.startsWith(event + " ") && l.msg.contains(bundleText));
    }

    static boolean adLogged(String message) {
        // Ad classes log a fixed message such as "banner loadAd" followed by the unit id, so only
        // the start of the message is compared.
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.startsWith(message));
    }

    /** Taps a button of the rate dialog; the dialog hands the tap on through the main looper. */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(MainActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Before
    public void setUp() {
        // The static flag is reset here so that every test starts with the reader off, whatever an
        // earlier test left.
        NotificationListener.serviceActive = false;
        grantNotificationAccess(app, true);
    }

    @Test
    public void startShowsTheMainScreenFromSavedSettings() {
        // Ignore-groups is saved and the music volume set to 3 before start, so the screen's
        // initial states can be checked against known values.
        SharedPreferencesHandler.setIgnoreGroups(app, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        MainActivity activity = start();

        assertEquals(R.drawable.offbutton, drawableOf(activity.imageViewServiceStatus));
        assertFalse(checked(activity, R.id.checkBoxAlertDrivingMode));
        assertTrue(checked(activity, R.id.checkBoxIgnoreGroupMessages));
        assertTrue(checked(activity, R.id.checkBoxShouldReproduceAudio));
        // The bar's range is expected to be the music stream's maximum, read from the same
        // AudioManager.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.seekBarVolume.getMax());
        assertEquals(3, activity.seekBarVolume.getProgress());
        assertTrue(logged("app_open", ""));
        // The test expects onCreate to request read access to storage; Robolectric records this
        // both as the last requested permission and as a started activity with the
        // REQUEST_PERMISSIONS action.
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Only the storage permission request is started: notification access is granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutAccessTheAccessScreenOpensUntilAccessIsGranted() {
        grantNotificationAccess(app, false);
        MainActivity activity = start();
        int accessScreens = 0;
        // Every started activity is drained, and only those aimed at
        // RequestNotificationAccessActivity are counted, so the permission request in the same
        // queue does not change the count.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(RequestNotificationAccessActivity.class.getName())) {
                accessScreens++;
            }
        }
        assertEquals("from onCreate and from onResume", 2, accessScreens);

        ActivityController<RequestNotificationAccessActivity> access =
                Robolectric.buildActivity(RequestNotificationAccessActivity.class).setup();
        // The button is expected to open the system's notification listener settings, and the
        // access screen stays open while access is still missing.
        access.get().buttonAllowAccess.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(access.get()).getNextStartedActivity().getAction());
        assertFalse(access.get().isFinishing());

        // Granting access and then cycling pause and resume makes the screen finish, so the check
        // is expected on resume, when the user comes back from the settings.
        grantNotificationAccess(app, true);
        access.pause().resume();
        assertTrue(access.get().isFinishing());
    }

    @Test
    public void checkboxChangesAreSavedAndShownAtTheNextStart() {
        MainActivity first = start();
        assertFalse(checked(first, R.id.checkBoxAlertDrivingMode));
        assertFalse(checked(first, R.id.checkBoxIgnoreGroupMessages));
        assertTrue(checked(first, R.id.checkBoxShouldReproduceAudio));
        // Each click toggles one box. The second activity is a new instance, so its states can
        // only come from what these clicks saved.
        first.findViewById(R.id.checkBoxAlertDrivingMode).performClick();
        first.findViewById(R.id.checkBoxIgnoreGroupMessages).performClick();
        first.findViewById(R.id.checkBoxShouldReproduceAudio).performClick();

        MainActivity second = start();
        assertTrue(checked(second, R.id.checkBoxAlertDrivingMode));
        assertTrue(checked(second, R.id.checkBoxIgnoreGroupMessages));
        assertFalse(checked(second, R.id.checkBoxShouldReproduceAudio));
        // The driving-mode click is also logged, with its new value in the bundle text.
        assertTrue(logged("CHECKBOX_ALERT_DRIVING", "true"));
    }

    @Test
    public void releasingTheVolumeBarSetsTheMusicVolume() {
        MainActivity activity = start();
        // setProgress alone does not change the volume; only the onStopTrackingTouch call applies
        // it, so the volume is expected to change when the user releases the bar.
        activity.seekBarVolume.setProgress(5);
        shadowOf(activity.seekBarVolume).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBarVolume);
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sendFeedbackStartsAMailIntent() {
        MainActivity activity = start();
        // Cleared first because start has already queued the permission request activity.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send_feedback));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void ratePromptShowsAfterFiveDaysAndFourLaunchesAndLogsEachAnswer() {
        long day = 24L * 60 * 60 * 1000;
        // Install time is moved back 4 days (4 × 86,400,000 = 345,600,000 ms) for four launches.
        // The launch count is reached but not the days, so no dialog is expected; moving it back 6
        // days makes the fifth start show the prompt.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 4 * day;
        for (int launch = 1; launch <= 4; launch++) {
            start();
        }
        assertNull("four launches, but only four days", ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 6 * day;
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_app_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.rate_app_message), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.rate_app_cancel_btn), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Later does not opt out, so a further launch is expected to show the prompt again.
        answer(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(logged("RATE_APP", "LATER"));

        // reset clears Robolectric's record of the latest dialog, so the next check sees only a
        // dialog created by the following start.
        ShadowAlertDialog.reset();
        start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("asked again after Later", dialog);
        // No sets the opt-out flag, so the next start shows nothing even though launches and days
        // still meet the numbers.
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(logged("RATE_APP", "NO"));

        ShadowAlertDialog.reset();
        start();
        assertNull("never asked again after No", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateYesOpensTheStorePage() {
        // Install time is left as Robolectric sets it, so the test relies on that default being
        // far enough back for four launches to bring up the prompt.
        for (int launch = 1; launch <= 4; launch++) {
            start();
        }
        answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(logged("RATE_APP", "YES"));
        Intent store = shadowOf(app).getNextStartedActivity();
        // The store URI is expected to carry the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void bannerAndInterstitialLoadAndTheRewardIsSaved() {
        MainActivity activity = start();
        // Start loads only the banner; the interstitial is expected only after the status icon is
        // tapped.
        assertTrue(adLogged("banner loadAd"));
        assertFalse(adLogged("interstitial"));

        // The interstitial's loaded callback fires at once inside loadAd, so a single tap is
        // enough to see both the load and the show in the log.
        activity.imageViewServiceStatus.performClick();
        assertEquals(app.getString(R.string.running_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(adLogged("interstitial loadAd"));
        assertTrue(adLogged("interstitial show"));

        // onRewarded is called with null, so the handler must not use the reward item. The test
        // expects a toast, a positive REWARD_LAST_DATE timestamp and a REWARDED event.
        activity.onRewarded(null);
        assertEquals(app.getString(R.string.video_has_been_watched), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("custom_prefs", Context.MODE_PRIVATE).getLong("REWARD_LAST_DATE", 0) > 0);
        assertTrue(logged("REWARDED", ""));
    }
}

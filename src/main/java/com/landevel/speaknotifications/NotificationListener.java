/*
 * Listens to every posted notification and acts on two kinds. WhatsApp notifications with both a
 * title and a text go through WhatsAppMessageParser. While serviceActive is on and the message is
 * not filtered out, they are queued on ttsHandler as speech, or as speech followed by a voice-note
 * file. Google Maps and Waze notifications post a reminder while the flag is off and the
 * driving-alert preference is set. onStartCommand must turn the flag on before anything is spoken,
 * since that creates ttsHandler and the ongoing notification; turning it off shuts the engine down
 * and cancels that notification.
 */
package com.landevel.speaknotifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Listener service that speaks WhatsApp messages while the static serviceActive flag is on. The
 * flag changes only through onStartCommand with the "status" action, which also creates
 * ttsHandler. An instance created while the flag is on creates its own ttsHandler.
 */
public class NotificationListener extends NotificationListenerService {

    /*
     * Speaks incoming WhatsApp notifications and reminds the user to enable the app
     * when a navigation app posts a notification.
     */

    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    /**
     * Notifications from either navigation package can trigger the driving reminder in
     * onNotificationPosted.
     */
    private static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    private static final String WAZE_PACKAGE_NAME = "com.waze";

    /**
     * Null until onStartCommand turns the service on, or until onCreate runs with the flag already
     * on; onNotificationPosted uses it only while the flag is on.
     */
    TTS ttsHandler;
    /**
     * Static, so its value is shared by every instance of this service in the process; it is read
     * by onCreate and onNotificationPosted and written in onStartCommand.
     */
    static boolean serviceActive = false;
    /**
     * Used as the notify and cancel id for the ongoing notification that shows the service is on.
     */
    private static Integer PERSISTENT_NOTIFICATION_ID = 1;
    /**
     * Used both as the reminder's notification id and as its PendingIntent request code, so a new
     * reminder replaces the old one instead of stacking.
     */
    private static Integer PERSISTENT_DRIVING_NOTIFICATION_ID = 2;
    /**
     * Intent extra key holding the new on/off value; a missing extra reads as false and turns the
     * service off.
     */
    static final String EXTRA_STATUS = "status";

    /**
     * Both callbacks only log; no code here waits for the engine to finish setting up or reacts to
     * a failed setup.
     */
    TTS.InitCallback ttsInitCallback = new TTS.InitCallback() {
        @Override
        public void initSuccess(TTS tts) {
            Log.i("wtfapp", "initSuccess");
        }

        @Override
        public void initFail(int status) {
            Log.i("wtfapp", "initFail");
        }
    };

    /**
     * Cancels only the ongoing notification; a driving reminder that is showing stays.
     */
    void deleteNotification()
    {
        NotificationManager nManager =
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        if (nManager != null) {
            nManager.cancel(PERSISTENT_NOTIFICATION_ID);
        }
    }

    /**
     * Posts the ongoing notification, which the user cannot swipe away; tapping it opens
     * MainActivity without extras. Posting again under the same id replaces the existing one, so
     * repeated "on" commands still show a single notification.
     */
    void createNotification() {
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder)
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.notification_title))
                        .setOngoing(true)
                        .setContentText(getResources().getString(R.string.notification_text));

        Intent resultIntent = new Intent(this, MainActivity.class);
        // Request code 0 keeps this PendingIntent apart from the driving reminder's, so
        // FLAG_UPDATE_CURRENT never replaces that one's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyMgr != null) {
            mNotifyMgr.notify(PERSISTENT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // serviceActive outlives an instance that the system destroys and creates again.
        if (serviceActive) {
            ttsHandler = new TTS(getApplicationContext(), ttsInitCallback);
        }
    }

    @Override
    public void onDestroy() {
        if (ttsHandler != null) {
            // Passing true stops any speech in progress before the engine is released.
            ttsHandler.shutdown(true);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // An intent with no action skips both branches and goes straight to the superclass.
        if (intent != null && intent.getAction() != null) {
            Log.i("wtfapp", "ACTION: " + intent.getAction());
            if (intent.getAction().equals(Constants.NOTIFICATION_STATUS_ACTION_STATUS_CHANGE)) {
                boolean status = intent.getExtras().getBoolean(EXTRA_STATUS, false);
                Log.i("wtfapp", "Changing serviceActive to: " + Boolean.toString(status));
                serviceActive = status;
                if (status) {
                    // An "on" received while already on replaces the engine, so release the old one.
                    if (ttsHandler != null) {
                        ttsHandler.shutdown(false);
                    }
                    ttsHandler = new TTS(getApplicationContext(), ttsInitCallback);
                    createNotification();
                } else {
                    if (ttsHandler != null) {
                        // Turning off stops current speech at once rather than letting the queue
                        // finish.
                        ttsHandler.shutdown(true);
                    }
                    deleteNotification();
                }
            } else if (intent.getAction().equals(Constants.NOTIFICATION_STATUS_ACTION_UPDATE_LANGUAGE)) {
                // Language changed, update TTS
                if (ttsHandler != null) {
                    // updateLanguage re-reads the locale saved through SharedPreferencesHandler
                    // and applies it to the running engine; when no engine has been created yet,
                    // the new locale is read when one is built.
                    ttsHandler.updateLanguage(getApplicationContext());
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void reBindNotificationService() {
        /*
        * Disables and re-enables the component so the system binds the listener again.
        * */
        final PackageManager pm = getPackageManager();
        final ComponentName componentName = new ComponentName(this, NotificationListener.class);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // requestRebind exists only from Android N, so older versions rely on the disable and
        // enable toggle alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(componentName);
        }
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Log.i("wtfapp", "new notification received from: " + packageName);

        if (packageName.equals(WHATSAPP_PACKAGE_NAME)) {
            if (serviceActive) {
                Bundle extras = sbn.getNotification().extras;
                // The title is converted before the null check below, but it is used only when
                // both title and text are present.
                String notificationTitle = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));

                // Some notifications come without a title or text
                if (extras.getCharSequence(Notification.EXTRA_TITLE) != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    String notificationText = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    Log.d("wtfapp", notificationText);
                    try {
                        // Any exception from parsing or queueing lands in the catch below, which
                        // prints it and drops this notification.
                        WhatsAppMessageParser wa = new WhatsAppMessageParser(notificationTitle, notificationText, sbn.getKey(), getApplicationContext());
                        if (wa.isGroupMessage() && SharedPreferencesHandler.getIgnoreGroupsMessages(getApplicationContext())) {
                            Log.d("wtfapp", "Ignoring group message from: " + notificationTitle);
                        } else if (!wa.shouldIgnore()) {
                            Log.i("wtfapp", "msgToSpeak: " + wa.textToSpeak);
                            Bundle params = new Bundle();
                            // The analytics parameter is the device's default display language,
                            // not the locale chosen for speech in the app's settings.
                            String selectedLanguage = Locale.getDefault().getDisplayLanguage();
                            params.putString("LANGUAGE", selectedLanguage);
                            // Starts as denied, so below Android M the audio branch is never taken
                            // and a voice-note message is spoken as its text like any other
                            // message.
                            int permissionCheck = PackageManager.PERMISSION_DENIED;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                permissionCheck = getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            // When storage access is granted and the message is audio, nothing is
                            // spoken for this notification if the audio-notes preference is off or
                            // no file path was found.
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED && wa.isAudio()) {

                                if (SharedPreferencesHandler.getShouldReproduceAudioNotes(getApplicationContext())) {
                                    if (wa.getLastAudioPath() != null) {
                                        // The text is queued first; the voice-note call then waits
                                        // inside queueSpeech until that speech finishes, and plays
                                        // the file on this thread.
                                        ttsHandler.queueSpeech(wa.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                                        ttsHandler.queueSpeech(wa.getLastAudioPath(), TTS.TYPE_TEXT_VOICE_NOTE);
                                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("PLAYING_AUDIO", params);
                                    }
                                }
                            } else {
                                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("SPEAKING", params);
                                ttsHandler.queueSpeech(wa.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i("wtfapp", "NotificationServiceStatus is off");
            }
        }
        // Each new notification from these apps while the service is off posts the reminder again.
        if (packageName.equals(GOOGLE_MAPS_PACKAGE_NAME) || packageName.equals(WAZE_PACKAGE_NAME)){
            if (!serviceActive) {
                drivingNotificationManager();
            }
        }
        super.onNotificationPosted(sbn);
    }

    /**
     * The driving-alert preference defaults to false, so no reminder appears until the user turns
     * it on.
     */
    private void drivingNotificationManager(){
        if (SharedPreferencesHandler.getDrivingNotificationStatus(getApplicationContext())){
            Log.d("wtfapp", "Opening notification to remind user to open app");
            createDrivingNotification();
        }
    }

    /**
     * Unlike the ongoing notification, this reminder is not ongoing and can be dismissed; tapping
     * it opens MainActivity with OPEN_FROM_NOTIFICATION_EXTRA set to true.
     */
    void createDrivingNotification() {
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder)
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.driving_notification_title))
                        .setContentText(getResources().getString(R.string.driving_notification_text));

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra(Constants.OPEN_FROM_NOTIFICATION_EXTRA, true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, PERSISTENT_DRIVING_NOTIFICATION_ID, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyMgr != null) {
            mNotifyMgr.notify(PERSISTENT_DRIVING_NOTIFICATION_ID, mBuilder.build());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }
}

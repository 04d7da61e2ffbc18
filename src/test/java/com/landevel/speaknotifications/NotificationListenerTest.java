/*
 * Exercises NotificationListener end to end. The main screen's status icon queues service intents;
 * deliverStartedServices hands them to the single listener built in setUp; turnReaderOn then
 * completes the speech engine's start by calling its init listener with SUCCESS. Tests post
 * StatusBarNotifications built by posted() straight to onNotificationPosted, and read what the
 * engine spoke after idling the main looper. serviceActive is static and shared by the listener
 * and the tests, so tests switch the reader off by clearing it directly. The tests cover the
 * ongoing notification, which messages are spoken, voice notes, a recreated listener, a failed
 * utterance and the driving reminder.
 */
package com.landevel.speaknotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private static final String WHATSAPP = "com.whatsapp";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private NotificationListener listener;

    @Before
    public void setUp() {
        // The reader flag is static, so it is cleared before every test.
        NotificationListener.serviceActive = false;
        MainActivityTest.grantNotificationAccess(app, true);
        // Only create runs here. onStartCommand is driven by deliverStartedServices, so the
        // listener sees only the intents it is handed in the test.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
    }

    /** Hands the listener the intents MainActivity sent it, as the system would. */
    private void deliverStartedServices() {
        // Drains the whole queue, so intents from several clicks are delivered in the order they
        // were started, all with start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            listener.onStartCommand(intent, 0, 1);
        }
    }

    /** Turns the reader on through the main screen; the engine then reports a successful start. */
    private ShadowTextToSpeech turnReaderOn() {
        // The tap queues a "status" intent that only takes effect once it is delivered. The most
        // recently created TextToSpeech is then taken to be the listener's engine, and success is
        // reported through the init listener it was built with.
        MainActivityTest.start().imageViewServiceStatus.performClick();
        deliverStartedServices();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    /** A notification as the system hands it on; its key is user|package|id|tag|uid. */
    static StatusBarNotification posted(String pkg, String tag, String title, String text) {
        // A null title leaves the content title unset, so tests can post a message that has no
        // title.
        Notification.Builder builder = new Notification.Builder(RuntimeEnvironment.getApplication()).setContentText(text);
        if (title != null) {
            builder.setContentTitle(title);
        }
        return new StatusBarNotification(pkg, pkg, 1, tag, 10123, 0, 0, builder.build(),
                Process.myUserHandle(), System.currentTimeMillis());
    }

    private List<String> spoken(ShadowTextToSpeech engine) {
        // Anything the listener posted to the main thread runs before the spoken list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return engine.getSpokenTextList();
    }

    @Test
    public void tappingTheIconSwitchesTheReaderAndItsNotification() {
        MainActivity activity = MainActivityTest.start();
        activity.imageViewServiceStatus.performClick();
        assertEquals(R.drawable.onbutton, MainActivityTest.drawableOf(activity.imageViewServiceStatus));
        // peek leaves the intent in the queue, so deliverStartedServices still hands it to the
        // listener.
        Intent on = shadowOf(app).peekNextStartedService();
        assertEquals("status", on.getAction());
        assertTrue(on.getBooleanExtra("status", false));
        deliverStartedServices();
        assertTrue(NotificationListener.serviceActive);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Id 1 is expected for the ongoing notification while the reader is on, with a content
        // intent that opens MainActivity; id 2 is the driving reminder checked in a later test.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.imageViewServiceStatus.performClick();
        assertEquals(R.drawable.offbutton, MainActivityTest.drawableOf(activity.imageViewServiceStatus));
        deliverStartedServices();
        assertFalse(NotificationListener.serviceActive);
        // Turning the reader off is expected to shut down the same engine and cancel notification
        // 1.
        assertTrue(shadowOf(engine).isShutdown());
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void whatsAppMessagesAreSpokenWhileTheReaderIsOn() {
        ShadowTextToSpeech engine = turnReaderOn();
        // The title's message count is dropped, so "Ann (2 messages)" is spoken as Ann.
        listener.onNotificationPosted(posted(WHATSAPP, "ann@s.whatsapp.net", "Ann (2 messages)", "hello there"));
        assertEquals(List.of("Ann says: hello there"), spoken(engine));
    }

    @Test
    public void repeatsOwnNotificationsGroupsUntitledAndReaderOffAreNotSpoken() {
        ShadowTextToSpeech engine = turnReaderOn();
        // Of eight posts, two are expected to be spoken. The second identical post is a repeat;
        // the post titled WhatsApp is the app's summary; the null tag and the null title are
        // skipped; the group post is skipped while ignore-groups is on; the last arrives after
        // serviceActive is cleared. The group title "Team: Bea" becomes "Bea at Team".
        listener.onNotificationPosted(posted(WHATSAPP, "bea@s.whatsapp.net", "Bea", "once"));
        listener.onNotificationPosted(posted(WHATSAPP, "bea@s.whatsapp.net", "Bea", "once"));
        listener.onNotificationPosted(posted(WHATSAPP, "bea@s.whatsapp.net", "WhatsApp", "3 new messages"));
        listener.onNotificationPosted(posted(WHATSAPP, null, "Bea", "from a null tag"));
        listener.onNotificationPosted(posted(WHATSAPP, "bea@s.whatsapp.net", null, "no title"));
        SharedPreferencesHandler.setIgnoreGroups(app, true);
        listener.onNotificationPosted(posted(WHATSAPP, "5511-1500@g.us", "Team: Bea", "while groups are ignored"));
        SharedPreferencesHandler.setIgnoreGroups(app, false);
        listener.onNotificationPosted(posted(WHATSAPP, "5511-1500@g.us", "Team: Bea", "in the group"));
        NotificationListener.serviceActive = false;
        listener.onNotificationPosted(posted(WHATSAPP, "bea@s.whatsapp.net", "Bea", "while the reader is off"));
        assertEquals(List.of("Bea says: once", "Bea at Team says: in the group"), spoken(engine));
    }

    @Test
    public void voiceNoteIsAnnouncedThenTheNewestFilePlays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File notes = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes");
        // Of the two folders, 202651 gets the later time (now−3000 against now−5000), and inside
        // it PTT-b is newer than PTT-a. PTT-b is expected to play even though PTT-old has the
        // newest file time, so the newest folder is expected to be chosen before the newest file
        // within it.
        File older = newFile(notes, "202650/PTT-old.opus");
        File newest = newFile(notes, "202651/PTT-b.opus");
        File earlier = newFile(notes, "202651/PTT-a.opus");
        long now = System.currentTimeMillis();
        older.setLastModified(now);
        newest.setLastModified(now - 1000);
        earlier.setLastModified(now - 2000);
        older.getParentFile().setLastModified(now - 5000);
        newest.getParentFile().setLastModified(now - 3000);
        // Only the expected file gets media info, a 10 ms duration with no preparation delay, so
        // the shadow player can prepare and complete it; the other paths have none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newest.getPath()), new ShadowMediaPlayer.MediaInfo(10, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created records its shadow, so the test can count the players and check
        // the one that played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowTextToSpeech engine = turnReaderOn();

        // The engine reports speech done on its own thread on a device; here on the main looper.
        Thread delivery = new Thread(() -> listener.onNotificationPosted(
                posted(WHATSAPP, "cai@s.whatsapp.net", "Cai", "\ud83c\udfa4 Voice message (0:05)")));
        // The listener is expected to wait for speech to end before playing, so the main looper is
        // idled in a loop, joining for 10 ms each time, to let the speech callbacks run and
        // release that wait.
        delivery.start();
        while (delivery.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            delivery.join(10);
        }

        // For a voice message only the speaker is spoken, and the message text is left out.
        assertEquals(List.of("Cai says:"), spoken(engine));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(newest.getPath()), players.get(0).getDataSource());
        // END is the state after release, so the player is expected to be released once playback
        // completes.
        assertEquals("released after playing", ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void aListenerTheSystemCreatesAgainKeepsSpeakingWhileTheReaderIsOn() {
        turnReaderOn();
        // onDestroy leaves serviceActive set. The recreated listener is expected to make its own
        // engine in onCreate and to speak without a new status intent.
        listener.onDestroy();
        NotificationListener recreated = Robolectric.buildService(NotificationListener.class).create().get();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        recreated.onNotificationPosted(posted(WHATSAPP, "eva@s.whatsapp.net", "Eva", "still on"));
        assertEquals(List.of("Eva says: still on"), spoken(engine));
    }

    @Test
    public void anUtteranceTheEngineFailsGivesTheAudioFocusBack() {
        ShadowTextToSpeech engine = turnReaderOn();
        // The reader's own progress listener is kept, and the engine's completion is turned into a
        // call to its onError. The test expects speechCount back at 0 and the audio focus
        // abandoned afterwards.
        UtteranceProgressListener reader = engine.getUtteranceProgressListener();
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { reader.onError(id); }
            @Override public void onError(String id) { }
        });
        listener.onNotificationPosted(posted(WHATSAPP, "fay@s.whatsapp.net", "Fay", "cannot be said"));
        spoken(engine);
        assertEquals(0, listener.ttsHandler.speechCount);
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    private static File newFile(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Parent folders are created as needed; if the file already exists, createNewFile returns
        // false and the test fails.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void navigationAppsPostTheDrivingReminderOnlyWhenItIsOnAndTheReaderIsOff() {
        // Three cases: with the reminder setting off there is no notification 2; with it on but
        // the reader on there is still none; with the reader off a reminder appears. Both the maps
        // and the waze packages are posted as navigation apps.
        listener.onNotificationPosted(posted("com.google.android.apps.maps", "nav", "Route", "Head north"));
        assertNull("reminder off", shadowOf(notifications).getNotification(2));

        SharedPreferencesHandler.setDrivingNotificationStatus(app, true);
        turnReaderOn();
        listener.onNotificationPosted(posted("com.waze", "nav", "Route", "Head north"));
        assertNull("reader on", shadowOf(notifications).getNotification(2));

        NotificationListener.serviceActive = false;
        listener.onNotificationPosted(posted("com.waze", "nav", "Route", "Head north"));
        Notification reminder = shadowOf(notifications).getNotification(2);
        assertNotNull(reminder);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertTrue(open.hasExtra(Constants.OPEN_FROM_NOTIFICATION_EXTRA));

        // Opening MainActivity with the reminder's intent, which carries
        // OPEN_FROM_NOTIFICATION_EXTRA, is expected to log DRIVING_MODE_ALERT.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertTrue(MainActivityTest.logged("DRIVING_MODE_ALERT", ""));
    }
}

/*
 * Wraps one TextToSpeech engine and a MediaPlayer behind queueSpeech, holding transient audio
 * focus while anything queued is pending. speechCount tracks pending items: it rises before each
 * utterance or voice note and falls in onUtteranceCompleted. The progress listener calls that
 * method on done or error, and queueSpeech calls it after playback or a failed queue; at zero,
 * focus is abandoned. Engine setup is asynchronous, and the language, speech rate and progress
 * listener are set only once onInit reports success. A voice note waits for the count to reach
 * zero, so it plays after the speech queued before it.
 */
package com.landevel.speaknotifications;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;

final class TTS implements TextToSpeech.OnUtteranceCompletedListener {
    private final AudioManager am;
    private final AudioManager.OnAudioFocusChangeListener afl;
    private TextToSpeech tts;
    /**
     * Passed to every speak call; each utterance gets the same id, so completions are counted, not
     * matched to messages.
     */
    private final HashMap<String, String> ttsParams;
    /**
     * Volatile so the wait loop in queueSpeech sees decrements made from the progress listener;
     * increments and decrements take the lock on this.
     */
    public volatile int speechCount = 0;
    public static final int TYPE_TEXT_MESSAGE = 1;
    public static final int TYPE_TEXT_VOICE_NOTE = 2;

    TTS(final Context context, final InitCallback callback) {
        ttsParams = new HashMap<>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_MUSIC));

        /**
        * Placeholder utterance id so the progress listener receives callbacks
        * */
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "PLACEHOLDER");

        afl = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Just needed to set a callback
                Log.i("wtfapp", "focusChange: " + Integer.toString(focusChange));
            }
        };

        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
                    // The locale is read from preferences once here; later changes reach the
                    // engine through updateLanguage.
                    tts.setLanguage(SharedPreferencesHandler.getLocale(context));
					tts.setSpeechRate(0.95f);
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String s) {

                        }

                        @Override
                        public void onDone(String s) {
                            onUtteranceCompleted(s);
                        }

                        @Override
                        public void onError(String s) {
                            // A failed utterance is balanced like a finished one.
                            onUtteranceCompleted(s);
                        }
                    });
					callback.initSuccess(TTS.this);
				}
				else if (status == TextToSpeech.ERROR) {
					callback.initFail(status);
				}
			}
		});
    }


    /**
     * Blocks the calling thread for the file's full duration. Returns false if the file could not
     * be played.
     */
    boolean playVoiceNote(String path) {
        Log.d("wtfapp", "Playing file: " + path);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();

            mp.start();
            // Sleeps for the reported length in milliseconds, for example 12000 for a 12-second
            // note; the finally block releases the player on success and failure alike.
            Thread.sleep(mp.getDuration());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mp.release();
        }
    }


    void updateLanguage(Context context) {
        tts.setLanguage(SharedPreferencesHandler.getLocale(context));
    }

    void shutdown(boolean stop_immediately) {
        if (stop_immediately) {
            // stop drops the utterance being spoken and anything queued after it, before the
            // engine is released.
            tts.stop();
        }
        tts.shutdown();
    }

    boolean queueSpeech(String data, int type) {
        // Focus is requested on every call; if it is not granted, the item is neither counted nor
        // queued and false is returned. The may-duck request lets other audio keep playing at a
        // lower volume.
        int focus_res = am.requestAudioFocus(afl, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (focus_res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (type == TYPE_TEXT_MESSAGE) {
                Log.i("wtfapp", "speaking data: " + data);
                // Counted before speaking, so a completion arriving at once cannot come first.
                synchronized (this) { speechCount++; }
                int queue_res = tts.speak(data, TextToSpeech.QUEUE_ADD, ttsParams);
                if (queue_res == TextToSpeech.SUCCESS) {
                    return true;
                }
                // Not queued: undo the count, which gives focus back if nothing else holds it.
                onUtteranceCompleted(data);
            } else if (type == TYPE_TEXT_VOICE_NOTE) {
                Log.i("wtfapp", "playing data: " + data);
                // Wait until the queued speech has finished
                while (speechCount > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (this) { speechCount++; }
                boolean played = playVoiceNote(data);
                Log.d("wtfapp", "Finished playing data");
                // The key is ignored; this call balances the increment above whether or not
                // playback succeeded.
                onUtteranceCompleted("0");
                return played;
            }
        }

        return false;
    }

    @Override
    public synchronized void onUtteranceCompleted(String key)
    {
        speechCount--;
        Log.i("wtfapp", "speechCount: " + Integer.toString(speechCount));
        // Focus is kept until the last pending item ends: with two messages queued, the count goes
        // 2, 1, 0 and focus is released only at 0.
        if (speechCount == 0)
            am.abandonAudioFocus(afl);
    }

    interface InitCallback {
        void initSuccess(TTS tts);
        void initFail(int status);
    }
}

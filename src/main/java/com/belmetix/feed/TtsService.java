/*
 * Reads an article aloud and reports the playback to a media session. onCreate builds the session,
 * whose play, pause and skip callbacks route to togglePlayback, skipForward and skipBack, and it
 * starts TextToSpeech, which is ready only once its init callback succeeds. Speaking is
 * asynchronous: speakCurrent sends one sentence, and each finished sentence calls onSentenceDone,
 * which moves the provider on and speaks again until the end. state drives every branch, and
 * publishState mirrors it to the session. setTextProvider must be called before anything can be
 * spoken.
 */
package com.belmetix.feed;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.Locale;

import timber.log.Timber;

/**
 * Reads an article aloud with the device's TextToSpeech, one sentence at a time from the reader's
 * text provider, behind a media session whose playback state the reader follows. The provider
 * works like a cursor: getString is the current sentence, next moves on (false at the end, where
 * close reports the article finished), isAfterLast steps forward and isEmpty steps back.
 */
public class TtsService extends Service {

    /**
     * STOPPED at start and at the article's end. PAUSED only after togglePlayback interrupts
     * speech.
     */
    enum PlaybackState { STOPPED, PLAYING, PAUSED }

    class TtsBinder extends Binder {
        TtsService getService() {
            return TtsService.this;
        }
    }

    /**
     * Every sentence uses this one utterance id, and onDone does not check it.
     */
    private static final String UTTERANCE = "sentence";

    /**
     * The session callbacks, the skip methods and onSentenceDone all test this value, and
     * publishState sends it to the session.
     */
    PlaybackState state = PlaybackState.STOPPED;
    private final IBinder binder = new TtsBinder();
    private MediaSessionCompat session;
    private TextToSpeech tts;
    /**
     * False until the init callback reports SUCCESS; until then speakCurrent does nothing.
     */
    private boolean ttsReady;
    /**
     * Null until setTextProvider is called. The skip methods, speakCurrent and onSentenceDone all
     * return early while it is null.
     */
    private RowCursor textProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "TtsService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // Toggles only when not already playing, so a repeated play command does not
                // pause.
                if (state != PlaybackState.PLAYING) togglePlayback();
            }

            @Override
            public void onPause() {
                if (state == PlaybackState.PLAYING) togglePlayback();
            }

            @Override
            public void onSkipToNext() {
                skipForward();
            }

            @Override
            public void onSkipToPrevious() {
                skipBack();
            }
        });
        // Initialization is asynchronous. If play was pressed before it finished, state is already
        // PLAYING and this callback starts the current sentence, so an early play is not lost.
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) {
                tts.setLanguage(Locale.US);
                if (state == PlaybackState.PLAYING) speakCurrent();
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // This is what moves through the article: each finished sentence leads to the next
                // one.
                onSentenceDone();
            }

            @Override
            public void onError(String utteranceId) {
                // An error neither advances nor stops playback, so state stays PLAYING with
                // nothing queued.
                Timber.e("TTS could not speak a sentence");
            }
        });
        // Publishes STOPPED, so controllers see a state before anything plays.
        publishState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop ends any sentence in progress before the engine is shut down, and the session is
        // released after that.
        tts.stop();
        tts.shutdown();
        session.release();
        super.onDestroy();
    }

    /** Takes the media session in or out of use; sessionActivity, when given, is what it opens. */
    void setActive(boolean active, PendingIntent sessionActivity) {
        // A null sessionActivity keeps whatever was set before.
        if (sessionActivity != null) session.setSessionActivity(sessionActivity);
        session.setActive(active);
    }

    void setTextProvider(RowCursor provider) {
        textProvider = provider;
    }

    void setMetadata(String album, String title, String subtitle, Bitmap art) {
        // Builds fresh metadata each time, so all four values are replaced together.
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
                .build());
    }

    void registerCallback(MediaControllerCompat.Callback callback, Handler handler) {
        session.getController().registerCallback(callback, handler);
    }

    void unregisterCallback(MediaControllerCompat.Callback callback) {
        session.getController().unregisterCallback(callback);
    }

    /** Pauses while speaking; otherwise speaks from the current sentence on. */
    void togglePlayback() {
        if (state == PlaybackState.PLAYING) {
            // state becomes PAUSED before stop, so a completion callback from the interrupted
            // sentence hits onSentenceDone's guard and does not advance. Resuming speaks the same
            // sentence again from its start.
            state = PlaybackState.PAUSED;
            tts.stop();
        } else {
            state = PlaybackState.PLAYING;
            // state becomes PLAYING even when nothing can be spoken yet. The init callback picks
            // it up once the engine is ready.
            speakCurrent();
        }
        publishState();
    }

    void skipForward() {
        if (textProvider == null) return;
        // Called only to step the provider forward; the return value is ignored, so what happens
        // past the end is up to the provider.
        textProvider.isAfterLast();
        // While playing, QUEUE_FLUSH makes the skip take effect at once. While paused, only the
        // position moves.
        if (state == PlaybackState.PLAYING) speakCurrent();
    }

    void skipBack() {
        if (textProvider == null) return;
        textProvider.isEmpty();
        if (state == PlaybackState.PLAYING) speakCurrent();
    }

    private void speakCurrent() {
        if (!ttsReady || textProvider == null) return;
        // getString(0) is the current sentence, and QUEUE_FLUSH replaces anything already queued.
        tts.speak(textProvider.getString(0), TextToSpeech.QUEUE_FLUSH, null, UTTERANCE);
    }

    /** The next sentence, or at the article's end the provider is closed and playback stops. */
    private void onSentenceDone() {
        // A late callback after a pause or stop returns here without moving the provider.
        if (state != PlaybackState.PLAYING || textProvider == null) return;
        if (textProvider.next()) {
            speakCurrent();
        } else {
            state = PlaybackState.STOPPED;
            publishState();
            // close is what reports the article finished. textProvider still refers to the
            // provider afterward.
            textProvider.close();
        }
    }

    private void publishState() {
        int playback = state == PlaybackState.PLAYING ? PlaybackStateCompat.STATE_PLAYING
                : state == PlaybackState.PAUSED ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
        // The same three actions are offered in every state; the session callbacks decide what
        // each does.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(playback, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }
}

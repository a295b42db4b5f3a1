/*
 * Process-wide singleton that plays short tones on the music stream at full volume. The
 * ToneGenerator is created lazily by loadSounds or the first play, and release frees it. Every
 * method is synchronized on the one instance, so threads cannot create or release the generator
 * while another call uses it.
 */
package fou.by.com.taboom.game;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Process-wide singleton playing the game's short sounds as platform tones. Sound ids: 0 correct,
 * 1 bust, 2 pass, 3 time up, 4 rejected input, 5 vote stamp. After release the next play or
 * loadSounds creates a new generator.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    // tone and length in ms, indexed by sound id
    private static final int[] TONES = {
            ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_PROP_NACK,
            ToneGenerator.TONE_PROP_BEEP,
            ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
            ToneGenerator.TONE_SUP_ERROR,
            ToneGenerator.TONE_PROP_BEEP2};
    private static final int[] DURATIONS = {150, 300, 150, 1000, 300, 200};
    private ToneGenerator toneGenerator;

    private SoundPlayer() {
    }

    /**
     * Synchronized on the class so two threads asking first cannot create two instances.
     */
    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public synchronized void loadSounds() {
        if (this.toneGenerator == null) {
            // Created only when absent, so repeated loadSounds calls reuse one generator.
            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    public synchronized void play(int id) {
        loadSounds();
        // startTone stops any tone still playing, so a new sound cuts off the previous one.
        this.toneGenerator.startTone(TONES[id], DURATIONS[id]);
    }

    public synchronized void stop() {
        if (this.toneGenerator != null) {
            this.toneGenerator.stopTone();
        }
    }

    public synchronized void release() {
        if (this.toneGenerator != null) {
            this.toneGenerator.release();
            // Nulled so the next loadSounds or play builds a new generator instead of using the
            // released one.
            this.toneGenerator = null;
        }
    }
}

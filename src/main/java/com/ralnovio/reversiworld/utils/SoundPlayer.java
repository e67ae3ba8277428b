/*
 * initialize must run before loadSound, which uses the pool and throws without it; playSound and
 * release check for the pool instead. SoundPool loads samples in the background, so a sound played
 * right after loadSound may stay silent. At most four sounds play at once.
 */
package com.ralnovio.reversiworld.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays the app's short sounds, each loaded under an id of the caller's.
 */
public class SoundPlayer {

    private SoundPool soundPool;
    private Context context;
    private final SparseIntArray sounds = new SparseIntArray();

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
    }

    public void loadSound(int soundId, int rawResId) {
        // Loading the same soundId again maps it to the newer sample.
        sounds.put(soundId, soundPool.load(context, rawResId, 1));
    }

    public void playSound(int soundId) {
        if (soundPool != null && sounds.indexOfKey(soundId) >= 0) {
            // Full volume on both sides, priority 1, no loop, normal rate.
            soundPool.play(sounds.get(soundId), 1f, 1f, 1, 0, 1f);
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}

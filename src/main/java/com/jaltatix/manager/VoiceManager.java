package com.jaltatix.manager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Keeps talks as the 8 kHz 16-bit mono PCM that PocEngine records and plays, and plays them back.
 */
public class VoiceManager {
    private static final int frequency = 8000;

    /**
     * The first size bytes are appended unchanged as raw PCM.
     */
    public void EncodeRecordData(byte[] data, int size, ByteArrayOutputStream out) {
        out.write(data, 0, size);
    }

    // Plays the saved bytes once on its own thread, then frees the track.
    public void PlayVoice(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 8 kHz 16-bit mono is 16000 bytes per second, so a 3-second talk is 48000 bytes.
                int minBufSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
                audioTrack.play();
                // In stream mode write blocks until all bytes are queued, and stop lets written
                // audio finish.
                audioTrack.write(data, 0, data.length);
                audioTrack.stop();
                audioTrack.release();
            }
        }).start();
    }
}

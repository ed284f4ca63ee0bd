package com.jaltatix.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the encoded video into one MP4 file through one MediaMuxer. Nothing is recorded
 * while no muxer is open (start(path) opens one, stop() closes it).
 */
public class BaseMuxer {
    private static final String TAG = "BaseMuxer";

    private static BaseMuxer instance;

    private MediaMuxer mediaMuxer;
    private int videoTrackIndex = -1;
    private boolean started;
    private int videoFrameCount;
    private long startTimeUs;

    /**
     * Synchronized so callers on different threads always share one muxer.
     */
    public static synchronized BaseMuxer getInstance() {
        if (instance == null) {
            instance = new BaseMuxer();
        }
        return instance;
    }

    /**
     * Opens a muxer at path and zeroes the frame count; nothing is written until addVideoTrack has
     * added the track and started it.
     */
    public synchronized boolean start(String path) {
        try {
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoFrameCount = 0;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "open muxer: " + e.getMessage());
            return false;
        }
    }

    public synchronized void stop() {
        if (mediaMuxer == null) {
            return;
        }
        try {
            // MediaMuxer.stop throws if the muxer was never started, so it is only called after a
            // track was added; release runs either way.
            if (started) {
                mediaMuxer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop muxer: " + e.getMessage());
        }
        mediaMuxer.release();
        mediaMuxer = null;
        started = false;
        videoTrackIndex = -1;
    }

    /** True while a muxer is open. */
    public synchronized boolean needMuxer() {
        return mediaMuxer != null;
    }

    public synchronized int getVideoFrameCount() {
        return videoFrameCount;
    }

    /** Adds the video track once and starts the muxer. */
    public synchronized void addVideoTrack(MediaFormat format) {
        // A second format is ignored: the track can be added only once, and only before the muxer
        // starts.
        if (mediaMuxer == null || videoTrackIndex >= 0) {
            return;
        }
        videoTrackIndex = mediaMuxer.addTrack(format);
        mediaMuxer.start();
        started = true;
        // Time base for getPresentationTimeUs, taken in the same microsecond clock.
        startTimeUs = System.nanoTime() / 1000;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** Microseconds since the muxer started. */
    public synchronized long getPresentationTimeUs() {
        return System.nanoTime() / 1000 - startTimeUs;
    }

    public synchronized void writeSampleData(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        // only a video track is ever added
        if (!started || !isVideo) {
            return;
        }
        mediaMuxer.writeSampleData(videoTrackIndex, byteBuf, bufferInfo);
        videoFrameCount++;
    }
}

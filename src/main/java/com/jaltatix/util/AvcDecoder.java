/*
 * Decodes H.264 frames with Android's MediaCodec and renders each decoded picture straight onto a
 * Surface. The constructor stores size, frame rate and surface and creates the codec. Each
 * decodeH264 call recreates a missing codec if needed, queues one frame with a timestamp derived
 * from a running frame counter, then drains every ready output buffer to the surface. An
 * IllegalStateException during decoding triggers restartMediaCodec, which reconfigures the same
 * codec instance from the saved format. The static helpers pick a YUV420 colour format from a
 * codec's capabilities.
 */
package com.jaltatix.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.jaltatix.manager.VideoManager;

import java.nio.ByteBuffer;

public class AvcDecoder {

    private static final byte[] sps = new byte[]{0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x28, (byte) 0xAC, 0x34, (byte) 0xC5, 0x01, (byte) 0xE0, 0x11, 0x1F, 0x78, 0x0B, 0x50,
            0x10, 0x10, 0x1F, 0x00, 0x00, 0x03, 0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0x94};
    private static final byte[] pps = new byte[]{0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x3C, (byte) 0x80};
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Counts frames actually queued; it drives the timestamps and advances only when an input
     * buffer was obtained.
     */
    private long frameIndex;

    private int frameRate;

    private MediaCodec mediaCodec;

    /**
     * Kept so restartMediaCodec can reconfigure the codec with the same format it was created
     * with.
     */
    private MediaFormat mediaFormat;

    private VideoManager videoManager;

    private Surface surface;

    private int width;

    private int height;

    public AvcDecoder(VideoManager videoManager, int width, int height, int frameRate, Surface surface) {

        // Below Jelly Bean nothing is stored and no codec is created, so mediaCodec stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.frameRate = frameRate;
            this.width = width;
            this.height = height;
            this.surface = surface;
            this.videoManager = videoManager;
            createMediaCodec();
        }
    }

    /**
     * Returns true only when create, configure and start all succeed; any Exception or Error is
     * logged rather than thrown.
     */
    public boolean createMediaCodec() {
        boolean result = false;
        try {
            Log.e("AvcDecoder", "begin");
            Log.e("AvcDecoder", "create mediaCodec");
            mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);

            mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mediaCodec.start();
            result = true;
            Log.e("AvcDecoder", "mediaCodec start");
        } catch (Exception e) {
            Log.e("AvcDecoder", "Exception:" + e.getMessage());
        } catch (Error error) {
            Log.e("AvcDecoder", "Error:" + error.getMessage());
        }
        // A codec that would not configure or start is let go, so the next frame creates it anew.
        if (!result) {
            close();
        }
        return result;
    }

    /**
     * A failing stop is caught on its own so that release still runs and the field is nulled,
     * which lets decodeH264 create a fresh codec later.
     */
    public void close() {
        try {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (Exception e) {
                    Log.e("AvcEncoder ", "close mediaCodec:" + e.getMessage());
                }
                mediaCodec.release();
                mediaCodec = null;
                Log.e("AvcDecoder", "close");
            }
        } catch (Exception e) {
            Log.e("AvcDecoder", "close mediaCodec:" + e.getMessage());
        } catch (Error error) {
            Log.e("AvcDecoder", "Error:" + error.getMessage());
        }
    }


    /**
     * Returns false only when there is no codec and creating one fails; otherwise it returns true,
     * including when the frame was skipped or an exception was caught and logged.
     */
    public boolean decodeH264(byte[] data) {

        if (mediaCodec == null) {
            Log.e("decodeH264", "mediaCodec is null");
            boolean ret = createMediaCodec();
            Log.e("decodeH264", "createMediaCodec:" + ret);
            if (mediaCodec == null) {
                return false;
            }
        }

        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            Log.e("decodeH264", "inputBuffers:" + inputBuffers.length);
            // Waits up to 10,000 microseconds for a free input buffer; a negative index means none
            // freed in time, so the frame is not queued and frameIndex does not advance.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(
                    10000);
            Log.e("decodeH264", "inputBufferIndex:" + inputBufferIndex);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // The frame must fit in the buffer's remaining capacity, or put throws
                // BufferOverflowException, which the generic handler below catches, leaving the
                // frame unqueued.
                inputBuffer.put(data);
                long presentationTimeUs = computePresentationTimeUs(
                        frameIndex);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                        data.length, presentationTimeUs, 0);
                frameIndex++;
            }

            mediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mediaCodec
                    .dequeueOutputBuffer(bufferInfo, 10000);

            Log.e("decodeH264", "outputBufferIndex:" + outputBufferIndex);
            // Each releaseOutputBuffer with true renders that buffer to the surface; the loop
            // stops at the first negative index, which includes the timeout and the format or
            // buffer change notices.
            while (outputBufferIndex >= 0) {
                Log.e("decodeH264", "outputBufferIndex:" + outputBufferIndex);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            }
        }
        catch (IllegalStateException e) {
            Log.e("decodeH264", "IllegalStateException:" + e.getMessage());
            restartMediaCodec();
        }
        catch (Exception e) {
            Log.e("decodeH264", "Exception:" + e.getMessage());
        }
        catch (Error error) {
            Log.e("decodeH264", "Error:" + error.getMessage());
        }


        Log.e("decodeH264", "finish");
        return true;
    }

    /**
     * Both reset and stop return the codec to a state where configure must run again before start;
     * frameIndex is left unchanged, so timestamps keep increasing.
     */
    public void restartMediaCodec() {
        try {
            if (mediaCodec != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.e("AvcDecoder", "restart");
                    mediaCodec.reset();
                }
                else {
                    mediaCodec.stop();
                }
                mediaCodec.configure(mediaFormat, surface, null, 0);
                mediaCodec.start();

                Log.e("AvcDecoder", "mediaCodec restart");
            }
        } catch (Exception e) {
            Log.e("AvcDecoder", "restart Exception:" + e.getMessage());
        } catch (Error error) {
            Log.e("AvcDecoder", "Error:" + error.getMessage());
        }
    }

    /**
     * Multiplying before dividing keeps precision: with frameRate 25 and frameIndex 50 this gives
     * 50 * 1,000,000 / 25 + 132 = 2,000,132 microseconds. A frameRate of zero throws
     * ArithmeticException.
     */
    private long computePresentationTimeUs(long frameIndex) {
        return frameIndex * 1000000L / frameRate + 132;
    }

    /**
     * Returns the first format, in the codec's own listed order, that isRecognizedFormat accepts;
     * returns 0 when none matches or the capability lookup throws.
     */
    public static int selectColorFormat(MediaCodecInfo codecInfo,
                                        String mimeType) {

        try {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                    .getCapabilitiesForType(mimeType);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormat = capabilities.colorFormats[i];
                Log.e("colorFormat", colorFormat + "");
                if (isRecognizedFormat(colorFormat)) {
                    Log.e("isRecognizedFormat", colorFormat + "");
                    return colorFormat;
                }
            }
        } catch (Exception e) {
            Log.e("selectColorFormat", e.getMessage());
        }
        Log.e("selectColorFormat",
                "Couldn't find a good color format for " + codecInfo.getName()
                        + " / " + mimeType);
        return 0;
    }

    /**
     * Only planar and semi-planar YUV420 are accepted; packed semi-planar falls through to default
     * and is rejected, like every other value.
     */
    public static boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            // these are the formats we know how to handle
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return true;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            default:
                return false;
        }
    }
}

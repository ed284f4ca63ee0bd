/*
 * Checks the H.264 encoder, decoder and YUV helpers without hardware, with every codec faked
 * through Robolectric. setUp binds a loopback UDP socket on a free port and hands its address to a
 * VideoManager. It then registers an encoder whose output equals its input and a decoder that
 * records each input buffer in decoderInput. Encoder tests offer SPS/PPS and then an IDR frame and
 * read RTP packets back off the socket. The decoder test inspects the configured format by
 * reflection, and the YUV test compares each helper against arrays worked out by hand.
 */
package com.jaltatix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jaltatix.manager.VideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 18: the H.264 encoder's RTP packets reach a UDP socket, the decoder feeds its codec, and the
 * YUV helpers move the right bytes. Robolectric's MediaCodec shadow stands in for the hardware
 * codec: the fake encoder hands back its input as the "encoded" output.
 */
@RunWith(RobolectricTestRunner.class)
public class AvcVideoTest {
    private static final String AVC = "video/avc";
    private static final int RTP_HEADER = 16; // 12 fixed bytes + empty extension header
    /**
     * Passed as the encoder's last constructor argument; the first packet sent carries FIRST_SEQ +
     * 1.
     */
    private static final short FIRST_SEQ = 100;

    private DatagramSocket receiver;
    private VideoManager videoManager;
    /**
     * Filled by the fake decoder, one entry per queued input buffer, in order; JUnit builds a new
     * instance per test, so it starts empty.
     */
    private final List<byte[]> decoderInput = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, read back through getLocalPort below.
        receiver = new DatagramSocket(0, local);
        // A 3000 ms timeout makes receive throw, failing the test, instead of blocking forever
        // when no packet comes.
        receiver.setSoTimeout(3000);
        videoManager = new VideoManager(local, receiver.getLocalPort());

        MediaFormat format = MediaFormat.createVideoFormat(AVC, 640, 480);
        // Advertises a semi-planar YUV420 encoder for video/avc at 640x480, so a codec-list lookup
        // for an AVC encoder finds one.
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true).setCapabilities(caps).build());
        // Copying input straight to output makes the "encoded" bytes equal the offered bytes,
        // which is why packet payloads can be compared with the test's own arrays.
        ShadowMediaCodec.addEncoder(AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    byte[] data = new byte[in.remaining()];
                    in.get(data);
                    decoderInput.add(data);
                }));
    }

    @After
    public void tearDown() {
        receiver.close();
        // Clears the registered codecs so they do not carry into the next test.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void idrFrameThatFitsGoesOutAsOneNalPacketWithSpsPps() throws Exception {
        byte[] spsPps = spsPps();
        byte[] idr = nal(0x65, 200);
        AvcEncoder encoder = newEncoder();

        encoder.offerEncoder(spsPps);
        encoder.offerEncoder(idr);

        byte[] packet = receive();
        // 16 + 21 + 200 = 237 bytes, so both offers travel together in one packet with no
        // fragmentation.
        assertEquals(RTP_HEADER + spsPps.length + idr.length, packet.length);
        // 0x90 is version 2, no padding, extension bit set, zero CSRCs.
        assertEquals(0x90, packet[0] & 0xFF); // version 2, extension bit
        assertEquals(1, (packet[1] & 0x80) >> 7); // marker
        assertEquals(96, packet[1] & 0x7F);
        assertEquals(FIRST_SEQ + 1, seq(packet));
        // Bytes 8..11 hold the SSRC, here 10 in big-endian order.
        assertArrayEquals(new byte[]{0, 0, 0, 10}, Arrays.copyOfRange(packet, 8, 12)); // SSRC
        assertArrayEquals(concat(spsPps, idr), Arrays.copyOfRange(packet, RTP_HEADER, packet.length));
        assertEquals(FIRST_SEQ + 1, encoder.getEndSeq());
        encoder.close();
    }

    @Test
    public void largeIdrFrameGoesOutAsFuAFragments() throws Exception {
        byte[] spsPps = spsPps();
        byte[] idr = nal(0x65, 3000); // 1320 + 1320 + 360
        AvcEncoder encoder = newEncoder();

        encoder.offerEncoder(spsPps);
        encoder.offerEncoder(idr);

        byte[] first = receive();
        byte[] middle = receive();
        byte[] last = receive();
        // 0x65 keeps NRI bits 0x60; OR with type 28 gives 0x7C.
        int fuIndicator = 0x60 | 28; // NRI of 0x65, type FU-A
        assertEquals(fuIndicator, first[RTP_HEADER] & 0xFF);
        // FU header: start bit 0x80 plus the IDR type 5, so 0x85.
        assertEquals(0x80 | 5, first[RTP_HEADER + 1] & 0xFF); // start bit, IDR type
        assertEquals(0, first[1] & 0x80);
        // Fragments slice the IDR from offset 0, so its start code and header byte travel inside
        // the first fragment, after the SPS/PPS.
        assertArrayEquals(concat(spsPps, Arrays.copyOfRange(idr, 0, 1320)),
                Arrays.copyOfRange(first, RTP_HEADER + 2, first.length));

        assertEquals(fuIndicator, middle[RTP_HEADER] & 0xFF);
        assertEquals(5, middle[RTP_HEADER + 1] & 0xFF);
        assertEquals(0, middle[1] & 0x80);
        assertArrayEquals(Arrays.copyOfRange(idr, 1320, 2640),
                Arrays.copyOfRange(middle, RTP_HEADER + 2, middle.length));

        assertEquals(fuIndicator, last[RTP_HEADER] & 0xFF);
        // End bit 0x40 plus type 5; the middle fragment has neither start nor end bit.
        assertEquals(0x40 | 5, last[RTP_HEADER + 1] & 0xFF); // end bit
        assertEquals(0x80, last[1] & 0x80); // marker on the last fragment
        assertArrayEquals(Arrays.copyOfRange(idr, 2640, 3000),
                Arrays.copyOfRange(last, RTP_HEADER + 2, last.length));

        assertEquals(FIRST_SEQ + 1, seq(first));
        assertEquals(FIRST_SEQ + 2, seq(middle));
        assertEquals(FIRST_SEQ + 3, seq(last));
        // one frame, one timestamp
        assertArrayEquals(Arrays.copyOfRange(first, 4, 8), Arrays.copyOfRange(middle, 4, 8));
        assertArrayEquals(Arrays.copyOfRange(first, 4, 8), Arrays.copyOfRange(last, 4, 8));
        encoder.close();
    }

    @Test
    public void decodeH264QueuesTheDataToItsCodec() throws Exception {
        AvcDecoder decoder = new AvcDecoder(videoManager, 640, 480, 25, null);
        // mediaFormat is private, so reflection reads what the decoder configured.
        Field configured = AvcDecoder.class.getDeclaredField("mediaFormat");
        configured.setAccessible(true);
        MediaFormat format = (MediaFormat) configured.get(decoder);
        assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
        byte[] frame1 = nal(0x65, 500);
        byte[] frame2 = nal(0x41, 300);

        assertTrue(decoder.decodeH264(frame1));
        assertTrue(decoder.decodeH264(frame2));

        assertEquals(2, decoderInput.size());
        assertArrayEquals(frame1, decoderInput.get(0));
        assertArrayEquals(frame2, decoderInput.get(1));
        decoder.close();
    }

    @Test
    public void yuvConversionsAndRotationsMoveTheRightBytes() {
        // 4x4 frame: Y is 0..15, chroma is 16..23
        byte[] src = sequence(24);

        byte[] dst = new byte[24];
        // YV12 stores V (16..19) then U (20..23); NV12 interleaves U then V, giving 20,16,21,17
        // and so on.
        AvcEncoder.YV12ToNV12(src, dst, 4, 4);
        assertArrayEquals(withY(16, 20, 16, 21, 17, 22, 18, 23, 19), dst);

        dst = new byte[24];
        // I420 puts U before V, so the two chroma planes simply swap.
        AvcEncoder.YV12ToI420(src, dst, 4, 4);
        assertArrayEquals(withY(16, 20, 21, 22, 23, 16, 17, 18, 19), dst);

        dst = new byte[24];
        // NV21 pairs are V,U, so the odd bytes 17,19,21,23 become the U plane and the even bytes
        // become V.
        assertArrayEquals(withY(16, 17, 19, 21, 23, 16, 18, 20, 22), AvcEncoder.NV21ToI420(src, dst, 4, 4));

        // 6x4 semi-planar frame: Y is 0..23, chroma pairs A B C / D E F are 24..35
        src = sequence(36);

        dst = new byte[36];
        AvcEncoder.YUV420Rotate90(src, dst, 6, 4);
        // Clockwise: the first output row is column 0 read bottom up (18,12,6,0). Chroma pairs
        // move as units: row D E F now comes before A B C in each column.
        assertArrayEquals(bytes(18, 12, 6, 0, 19, 13, 7, 1, 20, 14, 8, 2, 21, 15, 9, 3, 22, 16, 10, 4, 23, 17, 11, 5,
                30, 31, 24, 25, 32, 33, 26, 27, 34, 35, 28, 29), dst);

        dst = new byte[36];
        AvcEncoder.YUV420Rotate180(src, dst, 6, 4);
        // Y bytes reverse fully, while each chroma pair reverses its position but keeps its byte
        // order (34,35 first).
        assertArrayEquals(bytes(23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,
                34, 35, 32, 33, 30, 31, 28, 29, 26, 27, 24, 25), dst);

        // Counter-clockwise: the first output row is the last column read top down (5,11,17,23).
        byte[] counterClockwise = bytes(5, 11, 17, 23, 4, 10, 16, 22, 3, 9, 15, 21, 2, 8, 14, 20, 1, 7, 13, 19, 0, 6, 12, 18,
                28, 29, 34, 35, 26, 27, 32, 33, 24, 25, 30, 31);
        dst = new byte[36];
        AvcEncoder.YUV420Rotate270(src, dst, 6, 4);
        assertArrayEquals(counterClockwise, dst);

        dst = new byte[36];
        AvcEncoder.YUV420ReverseRotate90(src, dst, 6, 4);
        // Reverse-rotating by 90 must give the same bytes as rotating by 270.
        assertArrayEquals(counterClockwise, dst);

        // NV12 (U V pairs) to I420 and NV21 (V U pairs) to NV12 on the 4x4 frame
        src = sequence(24);

        dst = new byte[24];
        AvcEncoder.NV12ToI420(src, dst, 4, 4);
        // NV12 even bytes are U (16,18,20,22) and odd bytes are V.
        assertArrayEquals(withY(16, 16, 18, 20, 22, 17, 19, 21, 23), dst);

        dst = new byte[24];
        AvcEncoder.NV21ToNV12(src, dst, 4, 4);
        // Each two-byte chroma pair swaps places: 16,17 becomes 17,16.
        assertArrayEquals(withY(16, 17, 16, 19, 18, 21, 20, 23, 22), dst);
    }

    private AvcEncoder newEncoder() {
        return new AvcEncoder(videoManager, 640, 480, 25, 500000, 0, 0, 0, FIRST_SEQ);
    }

    private byte[] receive() throws Exception {
        // 2048 bytes exceeds the largest packet: 16 + 2 + 21 + 1320 = 1359 for the first fragment.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        receiver.receive(packet);
        // Trims the buffer to the bytes actually received.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static int seq(byte[] packet) {
        // Sequence number from bytes 2..3, big-endian and unsigned; 0x00,0x65 gives 101.
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    /** Start code, SPS (nal type 7), start code, PPS (nal type 8). */
    private static byte[] spsPps() {
        return bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, 0xAB, 0x40, 0x50, 0x1E, 0xC8, 0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80);
    }

    /** Start code, nal header, then filler bytes, length bytes in all. */
    private static byte[] nal(int header, int length) {
        byte[] data = new byte[length];
        // Bytes 0..2 stay zero, so bytes 0..3 form the start code 0,0,0,1.
        data[3] = 1;
        data[4] = (byte) header;
        for (int i = 5; i < length; i++) {
            // Filler varies with position and wraps at byte size (i = 40 gives 280, stored as 24),
            // so a misplaced slice fails the comparison.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    private static byte[] sequence(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    /** Y plane 0..ySize-1 followed by the given chroma bytes. */
    private static byte[] withY(int ySize, int... chroma) {
        // withY(16, ...) on a 4x4 frame rebuilds the untouched Y plane, since every helper is
        // expected to copy Y as is.
        byte[] data = new byte[ySize + chroma.length];
        for (int i = 0; i < ySize; i++) {
            data[i] = (byte) i;
        }
        for (int i = 0; i < chroma.length; i++) {
            data[ySize + i] = (byte) chroma[i];
        }
        return data;
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }
}

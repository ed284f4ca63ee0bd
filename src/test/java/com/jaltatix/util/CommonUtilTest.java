package com.jaltatix.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void raiseScalesBigEndianSamplesAndClampsThem() {
        // 300, 20000, -20000 as big-endian pairs, then an odd trailing byte
        byte[] pcm = {0x01, 0x2C, 0x4E, 0x20, (byte) 0xB1, (byte) 0xE0, 0x7F};
        CommonUtil.raise(pcm, 2);
        // 600, 32767 (clamped), -32767 (clamped), trailing byte untouched
        assertArrayEquals(new byte[]{0x02, 0x58, 0x7F, (byte) 0xFF, (byte) 0x80, 0x01, 0x7F}, pcm);
    }
}

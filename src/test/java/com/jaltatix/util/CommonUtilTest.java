/*
 * Checks two CommonUtil helpers: raise, which scales 16-bit big-endian samples in place and clamps
 * them, and transTime with ServerToLocal, which must give each of several concurrent callers the
 * result for its own input.
 */
package com.jaltatix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommonUtilTest {

    @Test
    public void raiseScalesBigEndianSamplesAndClampsThem() {
        // 300, 20000, -20000 as big-endian pairs, then an odd trailing byte
        byte[] pcm = {0x01, 0x2C, 0x4E, 0x20, (byte) 0xB1, (byte) 0xE0, 0x7F};
        // The odd length leaves the last byte without a partner, so it is not a sample; negative
        // results clamp to -32767 (0x8001), one above the 16-bit minimum.
        CommonUtil.raise(pcm, 2);
        // 600, 32767 (clamped), -32767 (clamped), trailing byte untouched
        assertArrayEquals(new byte[]{0x02, 0x58, 0x7F, (byte) 0xFF, (byte) 0x80, 0x01, 0x7F}, pcm);
    }

    @Test
    public void transTimeCalledFromSeveralThreadsGivesEachItsOwnTime() throws Exception {
        String[] times = {"2026-01-05 08:15:30", "2025-11-20 23:59:59", "2024-02-29 12:00:00", "2023-07-04 04:44:44"};
        ExecutorService threads = Executors.newFixedThreadPool(times.length);
        List<Future<Integer>> wrong = new ArrayList<>();
        for (String time : times) {
            // The expected value is computed on the test thread before any worker starts, so
            // concurrent calls cannot affect it.
            String expected = CommonUtil.transTime(time, CommonUtil.ServerToLocal);
            wrong.add(threads.submit(() -> {
                int count = 0;
                for (int n = 0; n < 2000; n++) {
                    // Mismatches are counted and returned, then checked on the test thread through
                    // Future.get.
                    count += expected.equals(CommonUtil.transTime(time, CommonUtil.ServerToLocal)) ? 0 : 1;
                }
                return count;
            }));
        }
        for (Future<Integer> count : wrong) {
            assertEquals(0, (int) count.get());
        }
        threads.shutdown();
    }
}

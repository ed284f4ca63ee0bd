/*
 * Measures this app's network throughput once a second from TrafficStats per-UID byte counters. It
 * reports download and upload speeds to a callback on the given Handler's thread.
 * startCalculateSpeed starts the timer, and stopCalculateSpeed cancels it and resets the stored
 * counters.
 */
package com.jaltatix.util;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficStatsUtil {
    /**
     * Byte counters from the previous tick; 0 means there is no earlier sample yet.
     */
    private long previousRxBytes;
    private long previousTxBytes;
    private Handler handler;
    private TrafficStatsUtil.CalculateSpeedCallBack calculateSpeedCallBack;

    private Timer Timer_calculateSpeed;

    public TrafficStatsUtil(Handler handler, CalculateSpeedCallBack calculateSpeedCallBack) {
        this.handler = handler;
        this.calculateSpeedCallBack = calculateSpeedCallBack;
    }

    /**
     * Calculate Speed
     */
    public void startCalculateSpeed() {
        // Calling start again while the timer runs does nothing.
        if (Timer_calculateSpeed == null) {
            Timer_calculateSpeed = new Timer();
            try {
                Timer_calculateSpeed.schedule(new TimerTask() {
                    public void run() {
                        long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
                        long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
                        // Ticks are 1000 ms apart, so the byte difference divided by 1024 gives KB
                        // per second; for example, 153600 new bytes gives 150.0. The first tick
                        // has no earlier sample and reports 0.
                        float downSpeed = previousRxBytes > 0 ? (float) (rxBytes - previousRxBytes) / 1024 : 0;
                        float upSpeed = previousTxBytes > 0 ? (float) (txBytes - previousTxBytes) / 1024 : 0;
                        previousRxBytes = rxBytes;
                        previousTxBytes = txBytes;
                        // Rounds to two decimals: 1.23456 becomes 123 after scaling, then 1.23.
                        final float down = Math.round(downSpeed * 100) / 100F;
                        final float up = Math.round(upSpeed * 100) / 100F;
                        // The timer runs on its own thread, so the callback is posted to the
                        // handler's thread.
                        handler.post(new Runnable() {
                            public void run() {
                                calculateSpeedCallBack.OnSpeed(down, up);
                            }
                        });

                    }
                }, 0, 1000);
            } catch (Exception e) {
                Log.e("TrafficStatsUtil", "startCalculateSpeed: " + e.getMessage());
            }
        }
    }

    public void stopCalculateSpeed() {
        // Resetting the counters makes the first tick after a restart report 0 rather than a gap
        // covering the stopped period.
        previousRxBytes = 0;
        previousTxBytes = 0;
        if (Timer_calculateSpeed != null) {
            Timer_calculateSpeed.cancel();
            Timer_calculateSpeed = null;
        }
    }

    public interface CalculateSpeedCallBack {
        void OnSpeed(float down, float up);
    }
}

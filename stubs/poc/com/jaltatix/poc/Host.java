// The launcher's and the tests' host part: does what the user and the system would do to start the app under Robolectric.
package com.jaltatix.poc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jaltatix.MainView;
import com.jaltatix.PocService;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.Const;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class Host {
    private static PocService service;

    /**
     * Unbinding keeps the connection, as on Android (onServiceDisconnected is only for a service that
     * dies). Grants what a user would allow, points setting "url" at the API stand-in, creates PocService
     * and registers its binder as the system would, then launches MainView (created, started,
     * resumed, shown, with window focus) and lets the main looper run. Settings saved before this
     * (e.g. Account, Password) are seen by PocService.onCreate.
     */
    public static ActivityController<MainView> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioRecord.setSource(new Microphone());
        AndroidUtil.saveSharedPreferences(app, Const.URL, PttApiServer.start());

        Intent intent = new Intent(app, PocService.class);
        service = Robolectric.buildService(PocService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PocService.class), service.onBind(intent));

        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        idle();
        // Robolectric's visible() does not give the window focus, which MainView waits for.
        if (!controller.get().hasWindowFocus()) {
            controller.windowFocusChanged(true);
        }
        idle();
        return controller;
    }

    /** The PocService of the last launch. */
    public static PocService service() {
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds or timeoutMillis pass (for work done on other
     * threads: AppAction's requests, the play and record threads); returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    /** Silence in real time (8 kHz 16-bit mono: 16 bytes a millisecond), as a microphone gives it. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                Thread.sleep(sizeInBytes / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
            return sizeInBytes;
        }
    }
}

/*
 * Shows and removes a single floating PTT button over other apps, with touch-down mapped to the
 * service's PTT start and touch-up or cancel to PTT end. The static button field is the only
 * state. It is null while nothing is shown, and it makes a second showSpeakWindow a no-op until
 * removeSpeakWindow clears it.
 */
package com.jaltatix.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.jaltatix.PocService;
import com.jaltatix.R;
import com.jaltatix.util.AndroidUtil;

/**
 * The PTT button that floats over other apps while MainView is in the background.
 */
public class SpeakWindowManager {
    private static Button speakButton;

    public static void showSpeakWindow(final PocService service) {
        // Shows nothing unless the setting is on, and it defaults to off. From Android M it also
        // needs the overlay permission, and without that permission the call returns silently.
        if (speakButton != null || !AndroidUtil.loadSharedPreferences(service, "DisplayPTTButtonDesktop", false)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(service))) {
            return;
        }
        speakButton = new Button(service);
        speakButton.setText(R.string.ptt);
        speakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    service.OnStartPtt();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    service.OnEndPtt();
                }
                // Returning false lets the Button's own touch handling run as well, so it still
                // shows its pressed look.
                return false;
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // The window manager comes from the application context, so removeSpeakWindow can remove
        // the button with any context.
        AndroidUtil.getFloatWindowWindowManager(service).addView(speakButton, params);
    }

    public static void removeSpeakWindow(Context context) {
        if (speakButton != null) {
            AndroidUtil.getFloatWindowWindowManager(context).removeView(speakButton);
            // Cleared so that the next showSpeakWindow call builds and adds a new button.
            speakButton = null;
        }
    }
}

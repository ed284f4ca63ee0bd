/*
 * Static helpers shared across the app. They cover typed access to the default shared preferences,
 * dialogs that can also be shown from a service, runtime permission and settings prompts, audio
 * focus and Bluetooth SCO routing, view measuring and drawing, and a process-wide CPU wake lock.
 * The wake lock and the audio focus listener are the only static state. Each is reused across
 * calls, so that release and abandon act on the same object that acquire and request used.
 */
package com.jaltatix.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltatix.R;

public class AndroidUtil {
    private static final String TAG = "AndroidUtil";

    /**
     * Each prompt has its own request code, so the Activity can match a permission result to the
     * request that caused it.
     */
    private static final int REQUEST_CODE_RECORD = 1;
    private static final int REQUEST_CODE_LOCATION = 2;
    private static final int REQUEST_CODE_PHONE_STATE = 3;

    /**
     * Kept between calls so that releaseCPU releases the same lock that acquireCPU took.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * A single shared listener: abandonAudioFocus must pass the very object that requestAudioFocus
     * registered, or the focus is not given back. It only logs changes.
     */
    private static final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.i(TAG, "onAudioFocusChange:" + focusChange);
                }
            };

    public interface AlertCallBack {
        void Callback();
    }

    /**
     * The overloads pick the preference type from the type of the default. Reading a key stored as
     * a different type throws ClassCastException.
     */
    public static boolean loadSharedPreferences(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static int loadSharedPreferences(Context context, String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    public static String loadSharedPreferences(Context context, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    // commit, not apply: exit() kills the process right after some saves
    public static void saveSharedPreferences(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void saveSharedPreferences(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void saveSharedPreferences(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void delSharedPreferences(Context context, String key) {
        // Removing a key that is not there is not an error.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * One span colours the whole message, from 0 to its length. cb runs only when OK is tapped and
     * must not be null; closing the dialog any other way never calls it.
     */
    public static void alert(Context context, String title, String message, int color,
                             final AlertCallBack cb) {
        SpannableString text = new SpannableString(message);
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cb.Callback();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The window type has to be set before show adds the window, while the button colours need
        // show to have built the buttons, hence this order.
        setAlertDialogWindow(alertDialog);
        alertDialog.show();
        setAlertDialogButton(alertDialog);
    }

    /**
     * A dialog shown from a Service (no Activity behind it) needs the overlay window type.
     */
    public static void setAlertDialogWindow(AlertDialog dialog) {
        // The dialog wraps the context it was built with, so unwrap it to find an Activity.
        Context context = dialog.getContext();
        // Unwraps until it reaches an Activity, or a context that is not a wrapper, such as a
        // Service or the application context.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Any context that is not an Activity gets an overlay window type, which needs the
        // draw-over-other-apps permission.
        if (!(context instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
        }
    }

    // Called after show(): the buttons exist only then.
    public static void setAlertDialogButton(AlertDialog dialog) {
        int color = dialog.getContext().getResources().getColor(R.color.primary);
        int[] whichButtons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        for (int which : whichButtons) {
            // getButton returns null for buttons the dialog does not have. For example, alert sets
            // only the positive one, so the other two are skipped.
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /**
     * Using the application context means add and remove calls made with different contexts reach
     * the same window manager.
     */
    public static WindowManager getFloatWindowWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    public static boolean checkRecordPermission(Activity activity) {
        // Before Android M permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returns false while the prompt is open. The answer arrives later in the Activity, so the
        // caller has to check again after it.
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_CODE_RECORD);
        return false;
    }

    public static boolean checkLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Both location permissions must be granted. If either one is missing, both are requested
        // again.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
        return false;
    }

    public static boolean checkFloatPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Settings.canDrawOverlays(activity)) {
            return true;
        }
        // Opens the system overlay settings page for this package. It returns no result, so the
        // caller learns the answer only by checking again later.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
        return false;
    }

    // The manifest's other dangerous permission; record and location have their own checks.
    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Prompts only when the permission is missing, and the answer is not reported back to the
        // caller.
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_CODE_PHONE_STATE);
        }
    }

    public static void requestIgnoringBatteryOptimizations(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The system prompt opens only when the app is not yet exempt from battery optimizations.
        if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    public static void requestAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A transient gain asks other players to pause briefly rather than stop. STREAM_MUSIC is
        // also the stream that VoiceManager plays on.
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void abandonAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    // Routes audio to a Bluetooth headset over SCO unless A2DP already carries it.
    public static void setBluetoothSco(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Also checks that SCO is not already on, so repeated calls do not start it a second time.
        if (!audioManager.isBluetoothA2dpOn() && audioManager.isBluetoothScoAvailableOffCall()
                && !audioManager.isBluetoothScoOn()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    public static void sendBroadcast(Context context, String action) {
        // An implicit broadcast carrying only the action, so receivers must filter on that action
        // string.
        context.sendBroadcast(new Intent(action));
    }

    public static void hideSoftInputFromWindow(Context context, IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }

    // True when the last item is shown in full; an empty list counts as at the bottom.
    public static boolean isListViewReachBottomEdge(ListView listView) {
        // For an empty list getCount() - 1 is -1, the same value getLastVisiblePosition returns,
        // so the check passes and lastChild below is null.
        if (listView.getLastVisiblePosition() != listView.getCount() - 1) {
            return false;
        }
        View lastChild = listView.getChildAt(listView.getChildCount() - 1);
        // The last item counts as fully shown when its bottom edge is at or above the list height.
        // For example, with height 800 a bottom of 812 means the item is cut off, so the result is
        // false.
        return lastChild == null || lastChild.getBottom() <= listView.getHeight();
    }

    public static void removeFirstChild(ViewGroup viewGroup) {
        if (viewGroup.getChildCount() > 0) {
            viewGroup.removeViewAt(0);
        }
    }

    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED with a size of 0 lets the view take its natural size, with no parent bound.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // Laying out at the origin gives the view bounds, so it draws into the top-left of the
        // bitmap. A view that measures 0 wide or high makes createBitmap throw
        // IllegalArgumentException.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static int[] getMeasuredSize(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        // Filtering smooths the result. The aspect ratio is kept only if the width and height
        // given keep it.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, an empty name is returned instead.
            return "";
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    // One partial wake lock keeps the CPU running while logged in.
    public static void acquireCPU(Context context) {
        // A new lock is made only when none is held, so repeated calls keep just one lock. A lock
        // that was released is replaced, not re-acquired.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jaltatix:cpu");
            // Acquired with no timeout, so it stays held until releaseCPU is called.
            wakeLock.acquire();
        }
    }

    public static void releaseCPU() {
        // Does nothing when no lock was ever taken or it is already released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public static void exit() {
        // Kills this process at once, and no lifecycle callbacks run after it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

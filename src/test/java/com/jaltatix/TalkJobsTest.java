/*
 * Tests talking through the speak button, the Enter key and a custom key, hearing and saving
 * another user's talk, SOS sending and receiving, and the settings page. talk() presses, waits
 * until ShadowPocEngine has recorded more bytes than before, releases, then waits for the
 * cumulative talk count, so the argument rises by one with each talk in a test. assertTones waits
 * for the matching number of stoprecord broadcasts before checking and clearing the SoundPool's
 * played tones. bobTalks installs an AudioTrack listener that holds playback on a latch, so the
 * tests can act while Bob's talk is still in progress.
 */
package com.jaltatix;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.jaltatix.poc.ShadowPocEngine.recordedBytes;
import static com.jaltatix.poc.ShadowPocEngine.recordedTalks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.jaltatix.poc.Host;
import com.jaltatix.poc.ShadowPocEngine;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 7 talk, 8 hear, 10 SOS and 13 settings. */
@RunWith(RobolectricTestRunner.class)
public class TalkJobsTest extends AppUser {
    private static final long BOB = 1002;

    /** Robolectric's SoundPool, also keeping the streams stopped. */
    @Implements(SoundPool.class)
    public static class StopSeeingSoundPool extends ShadowSoundPool {
        /**
         * The streams passed to stop() are recorded in call order, so the SOS test can see when
         * the alarm stream is stopped.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static ShadowSoundPool tones() {
        // PocEngine.soundPool is static, so this reads the pool the app plays its tones through.
        return Shadow.extract(PocEngine.soundPool);
    }

    private static void later(long millis) {
        // later advances the main looper's clock, running delayed tasks such as the SOS long-press
        // timer without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int id, boolean down) {
        touch(id, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
    }

    private void touch(int id, int action) {
        // The event uses time 0 and point (1, 1); only the action changes between calls.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Talks while the press lasts, until the talk reached the server and ended. */
    private void talk(Runnable down, Runnable up, int talks) {
        // before is read first, so the wait only passes on bytes from this press. The count is
        // cumulative, so talks is the total expected so far.
        long before = recordedBytes();
        down.run();
        waitFor(() -> recordedBytes() > before);
        up.run();
        waitFor(() -> recordedTalks() == talks);
    }

    private void assertTones(boolean start, boolean end, int talks) {
        // The tones are checked only after this talk's stoprecord broadcast, and clearPlayed
        // resets them, so the next check only sees the next talk's tones.
        waitFor(() -> app().getBroadcastIntents().stream()
                .filter(i -> "com.jaltatix.ptt.stoprecord".equals(i.getAction())).count() == talks);
        assertEquals(start, tones().wasResourcePlayed(R.raw.walkietalkie_key));
        assertEquals(end, tones().wasResourcePlayed(R.raw.walkietalkie_end));
        tones().clearPlayed();
    }

    /** The floating note's text, null when none is shown. */
    private String note() {
        WindowManager wm = AndroidUtil.getFloatWindowWindowManager(activity);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only overlay-type windows that contain textNote count, so other attached views are
            // ignored.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && v.findViewById(R.id.textNote) != null) {
                return ((TextView) v.findViewById(R.id.textNote)).getText().toString();
            }
        }
        return null;
    }

    /** Bob talks to my group; the play thread stalls on its first write until hold opens. */
    private void bobTalks(CountDownLatch hold, ByteArrayOutputStream played, byte[]... frames) {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                // The listener blocks for up to 20 seconds on hold, so Bob keeps talking until the
                // test counts the latch down.
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Writes come from the play thread while the test reads played, so both sides lock on
            // it.
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        assertTrue(ShadowPocEngine.userTalks(BOB, service().GetActiveGroupId(), frames));
        // The note showing Bob's name confirms that the talk has started on this side.
        waitFor(() -> "Bob".equals(note()));
    }

    private void muteMyGroup() {
        tap(R.id.LinearLayout_tab1);
        ListView groups = view(R.id.UserListView);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View mute = groups.getChildAt(i).findViewById(R.id.Button_muteGroup);
            // Each mute button's tag holds a group id, compared here as a Long. Only rows
            // currently laid out are checked.
            if (Long.valueOf(service().GetActiveGroupId()).equals(mute.getTag())) {
                mute.performClick();
            }
        }
    }

    @Test
    public void speakButtonEnterKeyAndCustomKeyTalkWithTheTonesSwitchedOn() {
        login();
        talk(() -> touch(R.id.Button_SpkBtn, true), () -> touch(R.id.Button_SpkBtn, false), 1);
        // With the default settings, a talk plays both the start and the end tone.
        assertTones(true, true, 1);

        tap(R.id.LinearLayout_tab4);
        // With the start alert switched off, only the end tone plays.
        tap(R.id.SwitchPttStartAlert);
        View speak = view(R.id.Button_SpkBtn);
        talk(() -> speak.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_ENTER)),
                () -> speak.dispatchKeyEvent(new KeyEvent(ACTION_UP, KeyEvent.KEYCODE_ENTER)), 2);
        assertTones(false, true, 2);

        tap(R.id.SwitchPttStartAlert);
        tap(R.id.SwitchPttEndAlert);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.customPTTKey), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog takes the next key pressed as the custom PTT key and closes, and the camera
        // key then talks through the activity's key handlers.
        dialog.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertFalse(dialog.isShowing());
        talk(() -> activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)),
                () -> activity.onKeyUp(KeyEvent.KEYCODE_CAMERA, new KeyEvent(ACTION_UP, KeyEvent.KEYCODE_CAMERA)), 3);
        assertTones(true, false, 3);

        // the pager takes the finger away
        talk(() -> touch(R.id.Button_SpkBtn, true), () -> touch(R.id.Button_SpkBtn, MotionEvent.ACTION_CANCEL), 4);
    }

    @Test
    public void busyChannelAndMissingPermissionKeepMeFromTalking() {
        login();
        CountDownLatch hold = new CountDownLatch(1);
        // Bob's 1600-byte frame stays held until hold counts down, so the channel is busy for the
        // presses below.
        bobTalks(hold, new ByteArrayOutputStream(), new byte[1600]);
        tap(R.id.LinearLayout_tab4);
        tap(R.id.SwitchBusyAlert);
        touch(R.id.Button_SpkBtn, true);
        touch(R.id.Button_SpkBtn, false);
        View info = app().getLatestPopupWindow().getContentView();
        // A press while busy shows pocStrings[2] in the info popup. With the busy switch tapped
        // once, no busy tone plays; after a second tap it does.
        assertEquals(service().getPocStrings()[2], ((TextView) info.findViewById(R.id.textNote)).getText().toString());
        assertFalse(tones().wasResourcePlayed(R.raw.busy));
        tap(R.id.SwitchBusyAlert);
        touch(R.id.Button_SpkBtn, true);
        touch(R.id.Button_SpkBtn, false);
        assertTrue(tones().wasResourcePlayed(R.raw.busy));
        hold.countDown();
        waitFor(() -> !ShadowPocEngine.otherTalking());

        app().denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(R.id.Button_SpkBtn, true);
        // Without RECORD_AUDIO, a press requests the permission, and neither a talk nor any bytes
        // are recorded.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        touch(R.id.Button_SpkBtn, false);
        assertEquals(0, recordedTalks());
        assertEquals(0, recordedBytes());
    }

    @Test
    public void anotherUsersTalkIsPlayedShownAndSavedAsAVoiceMessage() {
        login();
        // the PoC library may start playing as soon as it has opened the player
        PocEngine.OpenPlay();
        PocEngine.StartPlay();
        PocEngine.StopPlay();
        tap(R.id.LinearLayout_tab4);
        // With saving switched on, Bob's talk is stored as a voice message.
        tap(R.id.Switch_saveAudio);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        CountDownLatch hold = new CountDownLatch(1);
        byte[] frame = new byte[6400];
        Arrays.fill(frame, (byte) 7);
        // Five 6400-byte frames of 7 make the 32000 bytes that playback must match exactly.
        bobTalks(hold, played, frame, frame, frame, frame, frame);
        hold.countDown();
        waitFor(() -> !ShadowPocEngine.otherTalking() && note() == null);
        byte[] talk = new byte[32000];
        Arrays.fill(talk, (byte) 7);
        waitFor(() -> Arrays.equals(talk, played.toByteArray()));

        tap(R.id.FrameLayout_tab3);
        ListView list = view(R.id.ListView_messageList);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // The preview names the talker and marks the entry as voice.
        assertEquals("Bob [" + activity.getString(R.string.voice) + "]", ((TextView) row.findViewById(R.id.TextView_message)).getText().toString());
        list.performItemClick(row, 0, 0);
        ListView detail = app().getLatestPopupWindow().getContentView().findViewById(R.id.ListView_messageList);
        waitFor(() -> detail.getChildCount() == 1);
        View item = detail.getChildAt(0);
        assertEquals("2\u2033", ((TextView) item.findViewById(R.id.TextView_othermessage)).getText().toString());
        detail.performItemClick(item, 0, 0);
        // Replaying appends the same 32000 bytes after the first playback, for 64000 in total.
        waitFor(() -> played.size() == 64000 && Arrays.equals(talk, Arrays.copyOfRange(played.toByteArray(), 32000, 64000)));
    }

    @Test
    @Config(shadows = StopSeeingSoundPool.class)
    public void sosLongPressSendsAndAReceivedSosAlertsAndMarksTheMap() {
        login();
        tap(R.id.LinearLayout_tab4);
        tap(R.id.Switch_displaySOS);
        touch(R.id.ImageView_sos, true);
        later(1000);
        // A hold of 1000 ms released, and a press cancelled, send nothing; the 1500 ms hold below
        // sends SOS to the active group and plays the success tone.
        touch(R.id.ImageView_sos, false);
        later(2000);
        touch(R.id.ImageView_sos, true);
        touch(R.id.ImageView_sos, MotionEvent.ACTION_CANCEL);
        later(2000);
        assertTrue(ShadowPocEngine.sentMessages().isEmpty());
        touch(R.id.ImageView_sos, true);
        later(1500);
        touch(R.id.ImageView_sos, false);
        assertEquals("[group " + service().GetActiveGroupId() + ": SOS]", ShadowPocEngine.sentMessages().toString());
        assertTrue(tones().wasResourcePlayed(R.raw.success));

        assertTrue(ShadowPocEngine.userSendsMessage(BOB, "sos"));
        Host.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob " + activity.getString(R.string.sendSOSToYou), shadowOf(alert).getMessage().toString());
        // A loop of -1 makes SoundPool repeat the alarm until it is stopped.
        assertEquals(-1, tones().getResourcePlaybacks(R.raw.alarm).get(0).loop);
        // A received SOS switches the pager to the map page and adds a marker whose snippet is the
        // sender id followed by ";sos".
        assertEquals(MainView.Page_Map, ((ViewPager) view(R.id.ViewPager_main)).getCurrentItem());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gmapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0].getMarkers().stream().anyMatch(m -> (BOB + ";sos").equals(m.getSnippet())));
        assertEquals(VISIBLE, view(R.id.TextView_clearSOS).getVisibility());
        StopSeeingSoundPool pool = Shadow.extract(PocEngine.soundPool);
        assertFalse(pool.stopped.contains(1));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the alert stops stream 1, which was not stopped before the click.
        assertTrue(pool.stopped.contains(1));

        tap(R.id.TextView_clearSOS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(GONE, view(R.id.TextView_clearSOS).getVisibility());
        // Clearing SOS after confirmation removes every marker whose snippet ends in ";sos" and
        // hides the clear control.
        assertTrue(map[0].getMarkers().stream().noneMatch(m -> m.getSnippet().endsWith(";sos")));
    }

    @Test
    public void settingsAreSavedReadBackAndTakeEffect() {
        AndroidUtil.releaseCPU(); // a new process holds no wake lock from earlier tests
        login();
        // With the default settings, logging in takes a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap(R.id.LinearLayout_tab4);
        assertEquals("Alice", text(R.id.TextView_name));
        assertEquals(activity.getString(R.string.account) + ": alice", text(R.id.TextView_account));
        assertEquals(activity.getString(R.string.version) + " 1.0", text(R.id.TextView_version));
        waitFor(() -> activity.getString(R.string.findNew).equals(text(R.id.TextView_versionUpdate)));
        // Before any switch is flipped, the speak button is 175 wide and the SOS button is hidden.
        assertEquals(175, view(R.id.Button_SpkBtn).getLayoutParams().width);
        assertEquals(GONE, view(R.id.ImageView_sos).getVisibility());
        muteMyGroup();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Muting the active group is announced as the mute text followed by the group name.
        assertEquals(activity.getString(R.string.microphone_mute) + ",Dispatch", tts.getLastSpokenText());
        tts.clearLastSpokenText();

        tap(R.id.LinearLayout_tab4);
        // ids and keys are parallel arrays, so switch i is stored under keys[i]. Each tap must
        // store the switch's new state, and the opposite default makes a missing key fail.
        int[] ids = {R.id.Switch_autoStartUI, R.id.Switch_autoLogin, R.id.Switch_voiceBroadcast, R.id.Switch_unLock,
                R.id.Switch_displaySOS, R.id.Switch_showNetworkSpeed, R.id.Switch_displayFlotWindow,
                R.id.Switch_autoConnectBluetoothBLE, R.id.Switch_saveAudio, R.id.Switch_speechPrompting, R.id.SwitchBigPTT,
                R.id.SwitchPTTDisplay, R.id.SwitchPowerSave, R.id.Switch_displayPTTDesktop, R.id.SwitchPttStartAlert,
                R.id.SwitchPttEndAlert, R.id.SwitchBusyAlert, R.id.Switch8KCoding};
        String[] keys = {"AutoStartUI", "AutoLogin", "VoiceBroadcast", "UnLock", "DisplaySOS", "ShowNetworkSpeed",
                "DisplayFlotWindow", "AutoConnectBluetoothBLE", "RecordAudio", "SpeechPrompting", "BigSizeCenter", "PTTShow",
                "PowerSave", "DisplayPTTButtonDesktop", "PttStartAlert", "PttEndAlert", "BusyAlert", "Ptt8KCoding"};
        boolean[] now = new boolean[ids.length];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        for (int i = 0; i < ids.length; i++) {
            now[i] = !((Switch) view(ids[i])).isChecked();
            tap(ids[i]);
            assertEquals(keys[i], now[i], prefs.getBoolean(keys[i], !now[i]));
        }
        ((SeekBar) view(R.id.SeekBar_loudnessEnhance)).setProgress(7);
        assertEquals(7, prefs.getInt("LoudnessEnhance", 0));
        ((SeekBar) view(R.id.SeekBar_volumeControl)).setProgress(3);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume change made outside the app reaches the seek bar through VOLUME_CHANGED_ACTION.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Host.idle();
        assertEquals(9, ((SeekBar) view(R.id.SeekBar_volumeControl)).getProgress());
        assertShownAsSwitched();
        muteMyGroup();
        // With every switch flipped, muting the group is no longer announced.
        assertNull(tts.getLastSpokenText());

        // Destroying the activity and the service releases the wake lock, and with the flipped
        // settings a new login does not take it again.
        controller.pause().stop().destroy();
        service().onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        login();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap(R.id.LinearLayout_tab4);
        // Every switch must be read back from storage in the state it was flipped to.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], now[i], ((Switch) view(ids[i])).isChecked());
        }
        assertEquals(7, ((SeekBar) view(R.id.SeekBar_loudnessEnhance)).getProgress());
        assertShownAsSwitched();
    }

    private void assertShownAsSwitched() {
        // These are the values expected with every switch flipped: the SOS button shown, the speak
        // button hidden and 145 wide instead of 175.
        assertEquals(VISIBLE, view(R.id.ImageView_sos).getVisibility());
        assertEquals(GONE, view(R.id.Button_SpkBtn).getVisibility());
        assertEquals(145, view(R.id.Button_SpkBtn).getLayoutParams().width);
    }
}

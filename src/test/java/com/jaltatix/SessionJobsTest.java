/*
 * Covers the session around the main screen: launch, manual and automatic login, the logout
 * dialog's three outcomes, double back to exit, the desktop PTT button, the floating info note and
 * the network speed display. ShadowPocEngine.state() is read alongside the screen, and the tests
 * pair 0 with the login screen and 2 with the main ViewPager being present. Floating windows are
 * found among the views attached to Robolectric's WindowManager, and notesUntil steps the main
 * looper one task at a time so notes that appear and vanish between idles are still caught.
 * Preferences written with AndroidUtil before start() set the starting conditions.
 */
package com.jaltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatix.poc.Host;
import com.jaltatix.poc.ShadowPocEngine;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 1, 2, 3, 15, 16, 17: login, auto login, logout and exit, the floating windows, network speed. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends AppUser {
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean onLoginScreen() {
        // Both checks are needed because the login button is looked up by id, and the test treats
        // the main pager's absence as the sign that the login screen is what is showing.
        return view(R.id.LoginBtn) != null && view(R.id.ViewPager_main) == null;
    }

    private List<View> floating() {
        // Views added to the application's WindowManager, where the floating windows appear, are
        // listed in the order they were attached.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The text of the floating info window (R.layout.note), null when none is shown. */
    private String note() {
        for (View v : floating()) {
            TextView note = v.findViewById(R.id.textNote);
            if (note != null) {
                return note.getText().toString();
            }
        }
        return null;
    }

    private View floatingPtt() {
        for (View v : floating()) {
            // The floating PTT button is recognized only as a root TextView whose text equals the
            // ptt string.
            if (v instanceof TextView && app.getString(R.string.ptt).equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private void touch(View v, int action) {
        // Both timestamps are the current uptime, and (5, 5) is the touch point.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
        Host.idle();
    }

    private AlertDialog openLogoutDialog() {
        tap(R.id.LinearLayout_tab4);
        ArrayList<View> logout = new ArrayList<>();
        // The settings page has no id for the logout entry, so it is found by its text under the
        // root of the page that holds the network speed switch.
        view(R.id.Switch_showNetworkSpeed).getRootView().findViewsWithText(logout, app.getString(R.string.logout), View.FIND_VIEWS_WITH_TEXT);
        logout.get(0).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void pressBack() {
        // Both the down and the up events are sent, so the activity sees a full back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    @Test
    public void launchShowsTheLoginScreen() {
        start();
        assertTrue(onLoginScreen());
        assertEquals(View.VISIBLE, view(R.id.EditText_account).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.EditText_password).getVisibility());
        // Launching alone does not start a login.
        assertEquals(0, ShadowPocEngine.state());
    }

    @Test
    public void loginReachesTheMainScreenWithTheGroups() {
        login();
        assertEquals("Dispatch", text(R.id.TextView_title));
        ListView list = view(R.id.UserListView);
        assertEquals(4, list.getAdapter().getCount());
        // getView builds the row straight from the adapter, so no scrolling is needed to read
        // position 2.
        TextView row = list.getAdapter().getView(2, null, list).findViewById(R.id.name);
        assertTrue(row.getText().toString().startsWith("Patrol"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldStayOnTheLoginScreen() {
        start();
        String[] poc = app.getResources().getStringArray(R.array.pocStrings);
        type(R.id.EditText_account, "alice");
        type(R.id.EditText_password, "wrong");
        tap(R.id.LoginBtn);
        assertTrue(onLoginScreen());
        // The expected info texts are entries of the pocStrings array, so they follow the
        // resources rather than hard-coded strings.
        assertEquals(poc[1], text(R.id.TextView_Info));

        type(R.id.EditText_password, "");
        view(R.id.LoginBtn).performClick();
        // The state is read before Host.idle(), showing an empty password is refused before any
        // login starts.
        assertEquals(0, ShadowPocEngine.state());
        Host.idle();
        assertEquals(poc[44], text(R.id.TextView_Info));
        assertTrue(onLoginScreen());
    }

    @Test
    public void savedAccountLogsInByItself() {
        // With credentials saved and AutoLogin left at its default, start() alone reaches the main
        // screen.
        AndroidUtil.saveSharedPreferences(app, "Account", "alice");
        AndroidUtil.saveSharedPreferences(app, "Password", "alice123");
        start();
        waitFor(() -> ShadowPocEngine.state() == 2 && view(R.id.ViewPager_main) != null);
        assertEquals("Dispatch", text(R.id.TextView_title));
    }

    @Test
    public void autoLoginOffStaysOnTheLoginScreen() {
        AndroidUtil.saveSharedPreferences(app, "Account", "alice");
        AndroidUtil.saveSharedPreferences(app, "Password", "alice123");
        AndroidUtil.saveSharedPreferences(app, "AutoLogin", false);
        start();
        assertEquals(0, ShadowPocEngine.state());
        assertTrue(onLoginScreen());
        // With AutoLogin off, the saved account is still filled in, but no login starts.
        assertEquals("alice", text(R.id.EditText_account));
    }

    @Test
    public void logoutDialogLogsOutOrExits() {
        AndroidUtil.saveSharedPreferences(app, "CustomPTTKeyCode", KeyEvent.KEYCODE_F1);
        login();
        AlertDialog dialog = openLogoutDialog();
        // Pressing the saved custom PTT key closes the logout dialog without logging out.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertFalse(dialog.isShowing());
        assertEquals(2, ShadowPocEngine.state());

        openLogoutDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, ShadowPocEngine.state());
        assertTrue(onLoginScreen());
        // Logging out returns to the login screen and leaves the activity running, unlike the
        // neutral button below.
        assertFalse(activity.isFinishing());

        tap(R.id.LoginBtn);
        waitFor(() -> ShadowPocEngine.state() == 2 && view(R.id.ViewPager_main) != null);
        openLogoutDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals(0, ShadowPocEngine.state());
        // Exiting stops PocService, finishes the activity and kills the process.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PocService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void doubleBackOnTheLoginScreenExits() {
        start();
        pressBack();
        // The first back press only warns with a toast; the second one finishes.
        assertEquals(app.getString(R.string.pressAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void desktopPttButtonWhilePausedOnline() {
        login();
        controller.pause();
        Host.idle();
        // Before the desktop switch is turned on, pausing shows no floating PTT button.
        assertNull(floatingPtt());
        controller.resume();
        tap(R.id.LinearLayout_tab4);
        tap(R.id.Switch_displayPTTDesktop);

        controller.pause();
        Host.idle();
        View ptt = floatingPtt();
        assertNotNull(ptt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        // Holding the button records until bytes reach the engine; releasing it ends a talk, and
        // so does a cancel, which raises the talk count to 2.
        waitFor(() -> ShadowPocEngine.recordedBytes() > 0);
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals(1, ShadowPocEngine.recordedTalks());
        long bytes = ShadowPocEngine.recordedBytes();
        touch(ptt, MotionEvent.ACTION_DOWN);
        waitFor(() -> ShadowPocEngine.recordedBytes() > bytes);
        touch(ptt, MotionEvent.ACTION_CANCEL);
        assertEquals(2, ShadowPocEngine.recordedTalks());

        controller.resume();
        Host.idle();
        assertNull(floatingPtt());
    }

    /** Runs the main looper one task at a time until done holds; returns the floating texts seen on the way. */
    private List<String> notesUntil(BooleanSupplier done) throws InterruptedException {
        // The loop fails after 10 seconds. When the looper is idle it sleeps 5 ms, because the
        // awaited work is posted from other threads. Each distinct note text is kept once, in the
        // order it was first seen.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String note = note();
            if (note != null && !seen.contains(note)) {
                seen.add(note);
            }
        }
        Host.idle();
        return seen;
    }

    private List<String> notesWhileLoggingInAndBobTalks() throws InterruptedException {
        start();
        type(R.id.EditText_account, "alice");
        type(R.id.EditText_password, "alice123");
        view(R.id.LoginBtn).performClick();
        List<String> seen = notesUntil(() -> ShadowPocEngine.state() == 2 && view(R.id.ViewPager_main) != null);
        // No note is left once the main screen shows.
        assertNull(note());
        // Bob's talk to group 2001 is two 640-byte frames, and it must raise a note before the
        // talk ends.
        assertTrue(ShadowPocEngine.userTalks(1002, 2001, new byte[640], new byte[640]));
        seen.addAll(notesUntil(() -> !ShadowPocEngine.otherTalking()));
        assertNull(note());
        return seen;
    }

    @Test
    public void floatingInfoShowsLoginAndTalker() throws InterruptedException {
        assertEquals(Arrays.asList(app.getString(R.string.loginingInfo), "Bob"), notesWhileLoggingInAndBobTalks());
        // The talker note also appears while the activity is paused, this time for Carol.
        controller.pause();
        assertTrue(ShadowPocEngine.userTalks(1003, 2001, new byte[640], new byte[640]));
        assertEquals(Arrays.asList("Carol"), notesUntil(() -> !ShadowPocEngine.otherTalking()));
    }

    @Test
    public void floatingInfoOffShowsNothing() throws InterruptedException {
        // With DisplayFlotWindow off, neither the login note nor the talker note appears.
        AndroidUtil.saveSharedPreferences(app, "DisplayFlotWindow", false);
        assertTrue(notesWhileLoggingInAndBobTalks().isEmpty());
    }

    @Test
    public void networkSpeedShownUntilSwitchedOff() {
        login();
        tap(R.id.LinearLayout_tab4);
        assertEquals(View.VISIBLE, view(R.id.TextView_downLink).getVisibility());
        // Both speed fields must show at least one "K/s" reading before the switch is tested.
        waitFor(() -> text(R.id.TextView_downLink).endsWith("K/s") && text(R.id.TextView_upLink).endsWith("K/s"));

        tap(R.id.Switch_showNetworkSpeed);
        assertEquals(View.GONE, view(R.id.TextView_downLink).getVisibility());
        assertEquals(View.GONE, view(R.id.TextView_upLink).getVisibility());
        // true is passed as the default, so a missing preference would also fail this check.
        assertFalse(AndroidUtil.loadSharedPreferences(app, "ShowNetworkSpeed", true));
    }
}

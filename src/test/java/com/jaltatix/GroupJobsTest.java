/*
 * Robolectric tests of the group page, driven as a user through AppUser. They log in, tap rows of
 * UserListView and open the group menu popup. They then read back the title, row names, head
 * icons, checkboxes and button backgrounds. Every row helper goes through row(pos), which scrolls
 * the list and lays it out again so that a child view exists for that adapter position. Taps are
 * followed by Host.idle() so the app's reactions have run before the next assertion, and the
 * expected names and counts come from the users and groups of PocWorld.
 */
package com.jaltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltatix.poc.Host;
import com.jaltatix.poc.PocWorld;
import com.jaltatix.poc.ShadowPocEngine;
import com.jaltatix.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4-6: the group page's group list, buddy list and user lists, the group menu, monitor and mute. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppUser {

    /** The list's row at adapter position pos, scrolled into view as a user would. */
    private View row(int pos) {
        // ListView keeps child views only for visible rows. setSelection brings pos into view, and
        // the measure and layout at the list's current size make Robolectric build those children
        // at once.
        ListView list = view(R.id.UserListView);
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Children are numbered from the first visible position; with pos 7 and first visible 3,
        // the row is child 4.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // getCount counts every adapter row, not just the visible ones, so each row is scrolled to
        // in turn.
        for (int i = 0; i < ((ListView) view(R.id.UserListView)).getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private List<Integer> heads() {
        List<Integer> heads = new ArrayList<>();
        for (int i = 0; i < ((ListView) view(R.id.UserListView)).getCount(); i++) {
            // A head icon is identified by the drawable resource it was created from, read through
            // Robolectric's shadow.
            heads.add(shadowOf(((ImageView) row(i).findViewById(R.id.header)).getDrawable()).getCreatedFromResId());
        }
        return heads;
    }

    private void tapRow(int pos, int id) {
        row(pos).findViewById(id).performClick();
        Host.idle();
    }

    private boolean checked(int pos) {
        return ((CheckBox) row(pos).findViewById(R.id.checker)).isChecked();
    }

    private int background(int pos, int id) {
        return shadowOf(row(pos).findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String title() {
        return ((TextView) view(R.id.TextView_title)).getText().toString();
    }

    private View openMenu() {
        tap(R.id.ImageView_groupMenu);
        // The menu is a PopupWindow, not a view of the activity, so it is looked up as the latest
        // popup the application showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    private void menuTap(int id) {
        // A fresh menu is opened for every tap, so no tap depends on an earlier popup still
        // showing.
        openMenu().findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void groupsFriendListEnterBackAndLeave() {
        login();
        assertEquals("Dispatch", title());
        // Row 0 is the friend list entry, and each group row after it shows a name and three
        // counts in parentheses; only their text is compared.
        assertEquals(Arrays.asList("Friend list", "Dispatch(4|3|0)", "Patrol(3|2|1)", "Maintenance(4|2|1)"), names());

        // Tapping the friend list entry turns the list into the buddy list, titled buddyList, with
        // one head icon per user.
        tapRow(0, R.id.name);
        assertEquals(activity.getString(R.string.buddyList), title());
        assertEquals(Arrays.asList("Bob", "Carol", "Dave", "Erin"), names());
        assertEquals(Arrays.asList(R.drawable.online_in_group, R.drawable.online_in_group, R.drawable.user_in_group,
                R.drawable.online), heads());
        // Back from a member or buddy list returns to the group list.
        tap(R.id.ImageView_backGroup);
        assertEquals("Friend list", names().get(0));

        // Entering a group row puts its name in the title and lists its members.
        tapRow(2, R.id.name);
        assertEquals("Patrol", title());
        assertEquals(Arrays.asList("Alice", "Carol", "Erin"), names());
        assertEquals(Arrays.asList(R.drawable.online_in_group, R.drawable.online, R.drawable.online_in_group), heads());

        tap(R.id.ImageView_backGroup);
        // Entering a second group right away is refused with the tooFrequentOperation toast. The
        // title stays Patrol, while the group list now shows other counts for Dispatch.
        tapRow(3, R.id.name);
        assertEquals(activity.getString(R.string.tooFrequentOperation), ShadowToast.getTextOfLatestToast());
        assertEquals("Patrol", title());
        assertEquals(Arrays.asList("Friend list", "Dispatch(4|1|2)", "Patrol(3|2|1)", "Maintenance(4|2|1)"), names());

        // Back from the group list itself asks to leave the current group. Confirming shows the
        // notInGroup title, and Patrol's row changes to 3|0|3.
        tap(R.id.ImageView_backGroup);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.leaveGroup), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.notInGroup), title());
        assertEquals("Patrol(3|0|3)", names().get(2));
    }

    @Test
    public void checkedUsersPullForceOutForceExitAndTemporaryGroup() {
        login();
        // Row 3 is Maintenance, and its four members are listed.
        tapRow(3, R.id.name);
        assertEquals(Arrays.asList("Alice", "Bob", "Dave", "Erin"), names());
        // Tapping a member's name toggles the checkbox for some users only: row 2 stays unchecked
        // while row 3 gets checked. The group menu icon shows only once a user is checked.
        tapRow(2, R.id.name);
        assertFalse(checked(2));
        assertEquals(View.INVISIBLE, view(R.id.ImageView_groupMenu).getVisibility());
        tapRow(3, R.id.name);
        assertTrue(checked(3));
        assertEquals(View.VISIBLE, view(R.id.ImageView_groupMenu).getVisibility());

        View menu = openMenu();
        // The main user is offered all four actions for a checked member.
        for (int id : new int[]{R.id.Button_pullUserToGroup, R.id.Button_froceUserOutGroup, R.id.Button_forceExit,
                R.id.Button_inviteTmpGroup}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        // Pulling the user into the group clears the check and changes that row's head icon.
        menu.findViewById(R.id.Button_pullUserToGroup).performClick();
        Host.idle();
        assertFalse(checked(3));
        assertEquals(R.drawable.online_in_group, (int) heads().get(3));

        tapRow(3, R.id.name);
        menuTap(R.id.Button_froceUserOutGroup);
        assertEquals(R.drawable.online, (int) heads().get(3));

        // After force exit, row 1's head changes, and tapping that row again no longer checks it.
        tapRow(1, R.id.name);
        menuTap(R.id.Button_forceExit);
        assertEquals(R.drawable.user_in_group, (int) heads().get(1));
        tapRow(1, R.id.name);
        assertFalse(checked(1));

        // Inviting the checked user opens a temporary group titled with the inviter's name. Its
        // list hides the second member's checkbox, and back returns to Maintenance with its four
        // members.
        tapRow(3, R.id.name);
        menuTap(R.id.Button_inviteTmpGroup);
        assertEquals("Alice", title());
        assertEquals(Arrays.asList("Alice", "Erin"), names());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.checker).getVisibility());
        tap(R.id.ImageView_backGroup);
        assertEquals("Maintenance", title());
        assertEquals(Arrays.asList("Alice", "Bob", "Dave", "Erin"), names());
    }

    @Test
    public void atMostFiveUsersAreChecked() {
        // Adds three online users, ids 1006 to 1008, to the shared world before login, so the
        // buddy list has seven rows to tap.
        for (long id = 1006; id <= 1008; id++) {
            PocWorld.User extra = new PocWorld.User();
            extra.id = id;
            extra.account = extra.name = "User" + id;
            extra.online = true;
            PocWorld.get().users.add(extra);
        }
        login();
        tapRow(0, R.id.name);
        // Tapping rows 0 to 6 in turn leaves five ids checked in the service; rows 2 and 6 stay
        // unchecked.
        for (int pos = 0; pos < 7; pos++) {
            tapRow(pos, R.id.name);
        }
        assertEquals(5, service().getCheckedUserIds().size());
        assertFalse(checked(2));
        assertFalse(checked(6));
    }

    @Test
    public void menuFollowsPrivilegesAndList() {
        // Logs in by hand as user 1004 instead of the main user, so the menu shows what that
        // user's privileges allow.
        start();
        PocWorld.User dave = PocWorld.get().user(1004);
        type(R.id.EditText_account, dave.account);
        type(R.id.EditText_password, dave.password);
        tap(R.id.LoginBtn);
        waitFor(() -> ShadowPocEngine.state() == 2 && activity.findViewById(R.id.ViewPager_main) != null);
        // The first tap enters group row 1; the second checks the member at row 1 of that group.
        tapRow(1, R.id.name);
        tapRow(1, R.id.name);
        View menu = openMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.Button_pullUserToGroup).getVisibility());
        // Inside the group this user gets pull, but neither force exit nor a temporary group.
        assertEquals(View.GONE, menu.findViewById(R.id.Button_forceExit).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.Button_inviteTmpGroup).getVisibility());
        tap(R.id.ImageView_backGroup);
        // In the buddy list a row is still checked and the menu icon shows, but the menu there
        // hides pull and force out.
        tapRow(0, R.id.name);
        assertTrue(checked(1));
        assertEquals(View.VISIBLE, view(R.id.ImageView_groupMenu).getVisibility());
        menu = openMenu();
        assertEquals(View.GONE, menu.findViewById(R.id.Button_pullUserToGroup).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.Button_froceUserOutGroup).getVisibility());
    }

    @Test
    public void monitorAndMuteGroup() {
        login();
        // Row 2 is Patrol. Each tap on its monitor button toggles the icon, and the first tap
        // toasts monitorGroup with the group name.
        assertEquals(R.drawable.monitor, background(2, R.id.Button_monitorGroup));
        tapRow(2, R.id.Button_monitorGroup);
        assertEquals(activity.getString(R.string.monitorGroup) + " Patrol", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.monitor_active, background(2, R.id.Button_monitorGroup));
        tapRow(2, R.id.Button_monitorGroup);
        assertEquals(R.drawable.monitor, background(2, R.id.Button_monitorGroup));

        // The mute button swaps between the two icons and toasts mute, then unmute, each followed
        // by the group name.
        assertEquals(R.drawable.ic_mute, background(2, R.id.Button_muteGroup));
        tapRow(2, R.id.Button_muteGroup);
        assertEquals(activity.getString(R.string.microphone_mute) + " Patrol", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_unmute, background(2, R.id.Button_muteGroup));
        tapRow(2, R.id.Button_muteGroup);
        assertEquals(activity.getString(R.string.microphone_unmute) + " Patrol", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_mute, background(2, R.id.Button_muteGroup));
    }

    @Test
    public void groupsMonitoredBeforeAreMonitoredAgainAfterLoginWithoutHoldingTheScreen() {
        login(); // once loaded, a start takes far less than the three seconds that a one-second wait a group would
        // Tears down the activity and the service, so the next start is a fresh launch that uses
        // the saved account.
        controller.pause().stop().destroy();
        service().onDestroy();
        PreferenceHelper saved = new PreferenceHelper(RuntimeEnvironment.getApplication());
        // Groups 2001 to 2003 are stored as monitored before the restart.
        for (long group = 2001; group <= 2003; group++) {
            saved.putGroupMonitorData(group, true);
        }
        long begin = System.currentTimeMillis();
        start(); // the saved account logs in by itself
        waitFor(() -> ShadowPocEngine.state() == 2 && activity.findViewById(R.id.ViewPager_main) != null);
        // The main screen must appear within three seconds, so restoring the monitors may not hold
        // up the start.
        assertTrue(System.currentTimeMillis() - begin < 3000);
        // Running the main looper two simulated seconds further lets posted work finish, after
        // which group rows 1 to 3 show the active monitor icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int row = 1; row <= 3; row++) {
            assertEquals(R.drawable.monitor_active, background(row, R.id.Button_monitorGroup));
        }
    }
}

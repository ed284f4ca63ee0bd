/*
 * Exercises text messaging end to end under Robolectric: sending from group and friend rows and
 * from an open conversation, receiving messages pushed by ShadowPocEngine, clearing conversations,
 * and querying DataBaseManager directly. The helpers drive the UI by clicking views found by id or
 * by visible text, calling Host.idle() after each action before anything is asserted. Outgoing
 * traffic is checked through the ShadowPocEngine.sentMessages() log, and the Message page through
 * its ListView rows and unread badges. The last test skips the UI, filling the database through
 * add and reading it back with the sorted, group and user queries.
 */
package com.jaltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltatix.database.DataBaseManager;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.poc.Host;
import com.jaltatix.poc.ShadowPocEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 9: text messages through MainView, PocService and the real DataBaseManager. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends AppUser {

    /** Scrolls the list to the row whose text view textId starts with prefix. */
    private View row(ListView list, int textId, String prefix) {
        // A ListView only has child views for on-screen positions, so each position is selected
        // first to scroll it into view, and the child index is the position minus the first
        // visible position: position 5 with position 3 first on screen is child 2. When nothing
        // matches, fail throws, so callers never receive the null.
        for (int pos = 0; pos < list.getCount(); pos++) {
            list.setSelection(pos);
            Host.idle();
            View child = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (text(child, textId).startsWith(prefix)) {
                return child;
            }
        }
        fail("no row " + prefix);
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private PopupWindow popup() {
        // Robolectric keeps only the most recent popup for the application, so after a
        // conversation popup opens over a send popup this returns the conversation one.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private ListView messageList() {
        return view(R.id.ListView_messageList);
    }

    private String sent() {
        return ShadowPocEngine.sentMessages().toString();
    }

    private void openFriendList() {
        // After this click, later sendFromRow calls on the same UserListView find user rows such
        // as Bob and Dave, which the group page does not list.
        row(view(R.id.UserListView), R.id.name, "Friend list").findViewById(R.id.name).performClick();
        Host.idle();
    }

    /** The send popup of a row on the group page: open, type, send. */
    private void sendFromRow(String name, String text) {
        // The popup must be showing before sendIn looks for the message field inside its content
        // view.
        row(view(R.id.UserListView), R.id.name, name).findViewById(R.id.ImageView_OpenMessagePopu).performClick();
        Host.idle();
        assertTrue(popup().isShowing());
        sendIn(popup().getContentView(), text);
    }

    private void sendIn(View content, String text) {
        ((EditText) content.findViewById(R.id.EditText_message)).setText(text);
        content.findViewById(R.id.Button_sendMessage).performClick();
        Host.idle();
    }

    /** Taps a conversation on the Message page; returns the detail popup's content. */
    private View openConversation(String name) {
        View row = row(messageList(), R.id.TextView_name, name);
        int pos = messageList().getPositionForView(row);
        messageList().performItemClick(row, pos, pos);
        Host.idle();
        assertTrue(popup().isShowing());
        return popup().getContentView();
    }

    private void tapText(View root, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        // The match is by the localized resource text, and only the first match is clicked; when
        // no view carries that text, get(0) throws.
        root.findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Host.idle();
    }

    private void clear(View root) {
        tapText(root, R.string.clear);
        // Clearing asks for confirmation, so nothing is removed until the dialog's positive button
        // is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private int count(String name) {
        View num = row(messageList(), R.id.TextView_name, name).findViewById(R.id.TextView_messageNum);
        // A hidden badge counts as zero; the text is only parsed when the badge is visible.
        return num.getVisibility() == View.VISIBLE ? Integer.parseInt(((TextView) num).getText().toString()) : 0;
    }

    @Test
    public void sendFromGroupRowAndUserRow() {
        login();
        sendFromRow("Dispatch", "hello team");
        // A successful send closes the row's popup.
        assertFalse(popup().isShowing());
        openFriendList();
        sendFromRow("Bob", "hi bob");
        // The log records each send in order as "group <id>: text" or "user <id>: text".
        assertEquals("[group 2001: hello team, user 1002: hi bob]", sent());

        tap(R.id.FrameLayout_tab3);
        assertEquals(2, messageList().getCount());
        View bob = row(messageList(), R.id.TextView_name, "Bob");
        // Bob's conversation was written last, so it is listed first.
        assertEquals(0, messageList().getPositionForView(bob));
        assertEquals("hi bob", text(bob, R.id.TextView_message));
        // A group conversation's preview is prefixed with the sender's name, while the user
        // conversation's preview shows the bare text.
        assertEquals("Alice:hello team", text(row(messageList(), R.id.TextView_name, "Dispatch"), R.id.TextView_message));
    }

    @Test
    public void receivedMessagesCountUntilConversationOpens() {
        login();
        ShadowPocEngine.userSendsMessage(1002, "hello");
        ShadowPocEngine.userSendsMessage(1002, "are you there");
        Host.idle();
        assertEquals(View.VISIBLE, view(R.id.ImageView_messageNum).getVisibility());

        tap(R.id.FrameLayout_tab3);
        // Opening the Message tab hides the tab badge, but each conversation keeps its own unread
        // count until it is opened.
        assertEquals(View.GONE, view(R.id.ImageView_messageNum).getVisibility());
        assertEquals("are you there", text(row(messageList(), R.id.TextView_name, "Bob"), R.id.TextView_message));
        assertEquals(2, count("Bob"));

        View detail = openConversation("Bob");
        assertEquals("Bob(Online)", text(detail, R.id.TextView_title));
        ListView messages = detail.findViewById(R.id.ListView_messageList);
        assertEquals(2, messages.getCount());
        // The detail list runs oldest first, so the first message received is at position 0.
        assertEquals(0, messages.getPositionForView(row(messages, R.id.TextView_othermessage, "hello")));
        assertEquals(0, count("Bob"));

        // a message to the open conversation joins it without counting
        ShadowPocEngine.userSendsMessage(1002, "third");
        Host.idle();
        assertEquals(3, messages.getCount());
        assertEquals(0, count("Bob"));
        assertEquals(View.GONE, view(R.id.ImageView_messageNum).getVisibility());
    }

    @Test
    public void sendFromConversationDetail() {
        login();
        sendFromRow("Dispatch", "first");
        tap(R.id.FrameLayout_tab3);
        View detail = openConversation("Dispatch");
        assertEquals("Dispatch", text(detail, R.id.TextView_title));

        // The conversation popup uses the same field and button ids as the row popup, so sendIn
        // works on either.
        sendIn(detail, "second");
        assertEquals("[group 2001: first, group 2001: second]", sent());
        ListView messages = detail.findViewById(R.id.ListView_messageList);
        assertEquals(2, messages.getCount());
        // Own messages use TextView_mymessage rather than TextView_othermessage and are appended
        // after earlier ones.
        assertEquals(1, messages.getPositionForView(row(messages, R.id.TextView_mymessage, "second")));
        assertEquals("Alice:second", text(row(messageList(), R.id.TextView_name, "Dispatch"), R.id.TextView_message));
    }

    @Test
    public void clearOneConversationThenAll() {
        login();
        ShadowPocEngine.userSendsMessage(1002, "from bob");
        ShadowPocEngine.userSendsMessage(1003, "from carol");
        tap(R.id.FrameLayout_tab3);
        View detail = openConversation("Bob");
        clear(detail);
        assertEquals(0, ((ListView) detail.findViewById(R.id.ListView_messageList)).getCount());
        // Back closes the popup, and the emptied conversation no longer appears on the Message
        // page.
        tapText(detail, R.string.back);
        assertFalse(popup().isShowing());
        assertEquals(1, messageList().getCount());
        assertEquals("from carol", text(row(messageList(), R.id.TextView_name, "Carol"), R.id.TextView_message));

        // The page-level Clear control is found through the list's parent, and clearing there
        // empties every conversation, which is confirmed against the database for user 1001.
        clear((View) messageList().getParent());
        assertEquals(0, messageList().getCount());
        ArrayList<MyMessage> left = new ArrayList<>();
        DataBaseManager.getInstance(activity).getSortMessages(left, 1001);
        assertTrue(left.isEmpty());
    }

    @Test
    public void nothingSentWhenTooLongOfflineOrNoNetwork() {
        login();
        // Each character is U+0E01, which takes three bytes in UTF-8: 67 of them make 201 bytes.
        // The next send drops one and adds two ASCII letters, giving 200 bytes, and the test
        // expects only that one to go out.
        String bytes201 = new String(new char[67]).replace("\0", "\u0e01");
        sendFromRow("Dispatch", bytes201);
        assertEquals(activity.getString(R.string.msgTooLong), ShadowToast.getTextOfLatestToast());
        sendFromRow("Dispatch", bytes201.substring(1) + "ab");
        assertEquals(1, ShadowPocEngine.sentMessages().size());

        openFriendList();
        // Dave's send adds nothing to the log, so the count stays at 1.
        sendFromRow("Dave", "are you there");
        assertEquals(1, ShadowPocEngine.sentMessages().size());

        // With no active network, the refusal is spoken through TextToSpeech instead of shown.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sendFromRow("Bob", "hi bob");
        assertEquals(1, ShadowPocEngine.sentMessages().size());
        assertEquals(activity.getString(R.string.NetworkNotAvailable),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        tap(R.id.FrameLayout_tab3);
        // Only the one message that went out formed a conversation.
        assertEquals(1, messageList().getCount());
    }

    @Test
    public void sortedConversationsAndOwnDeletes() {
        DataBaseManager db = DataBaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Rows with a non-zero group id belong to that group's conversation even when an other id
        // is set, as g1 and p1 show. Row x is stored for user 1002, so 1001's queries must never
        // return it.
        add(db, 1001, 1002, 0, "u1", "10:03");
        add(db, 1001, 1002, 2001, "g1", "10:00");
        add(db, 1001, 1002, 0, "u2", "10:01");
        add(db, 1001, 1003, 0, "c1", "10:04");
        add(db, 1001, 0, 2001, "g2", "10:05");
        add(db, 1001, 1002, 2002, "p1", "10:06");
        add(db, 1002, 1001, 2001, "x", "10:09");

        ArrayList<MyMessage> list = new ArrayList<>();
        db.getSortMessages(list, 1001);
        // The sorted query keeps the newest row of each conversation, newest first: p1 (group
        // 2002, 10:06), g2 (group 2001, 10:05 beats g1), c1 (user 1003, 10:04), u1 (user 1002,
        // 10:03 beats u2). The same list is reused, and each query's result shows only its own
        // rows.
        assertEquals("[p1, g2, c1, u1]", texts(list));
        db.getGroupMessages(list, 1001, 2001);
        assertEquals("[g1, g2]", texts(list));
        db.getUserMessages(list, 1001, 1002);
        // The user query returns oldest first, and it leaves out g1 and p1 even though both carry
        // other id 1002.
        assertEquals("[u2, u1]", texts(list));

        db.deleteGroupMessages(2001, 1001);
        db.deleteUserMessages(1002, 1001);
        db.getSortMessages(list, 1001);
        // Deleting group 2001 and user 1002 for 1001 leaves one conversation each for group 2002
        // and user 1003.
        assertEquals("[p1, c1]", texts(list));
        db.deleteMessages(1001);
        db.getSortMessages(list, 1001);
        assertTrue(list.isEmpty());
        db.getSortMessages(list, 1002);
        // deleteMessages only removes the given owner's rows, so 1002's x survives.
        assertEquals("[x]", texts(list));
    }

    private static void add(DataBaseManager db, long myId, long otherId, long groupId, String text, String time) {
        MyMessage m = new MyMessage();
        m.setMyId(myId);
        m.setOtherId(otherId);
        m.setGroupId(groupId);
        m.setMessage(text);
        // Every row shares the same fixed day prefix, so the order follows the clock time alone.
        m.setTime("2024-05-01 " + time + ":00");
        db.addMessage(m);
    }

    private static String texts(List<MyMessage> list) {
        List<String> texts = new ArrayList<>();
        for (MyMessage m : list) {
            texts.add(m.getMessage());
        }
        return texts.toString();
    }
}

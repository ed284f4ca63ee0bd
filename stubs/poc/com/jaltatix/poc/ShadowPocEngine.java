// Stands in for the vendor's native PoC library: Java bodies for the PocEngine natives PocService calls, over the PoC server stand-in (PocWorld).
package com.jaltatix.poc;

import com.jaltatix.PocEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Like the library, an action only queues its callbacks and calls PocEngine.TaskRunReturn(); the
 * app then calls TaskRun() on its main thread, which runs them. Other users' actions are the
 * static calls at the end, used by tests and the launcher.
 */
@Implements(PocEngine.class)
public class ShadowPocEngine {
    /** pocStrings index given with ShowLoginView when the account or password is wrong. */
    private static final int LOGIN_FAILED = 1;
    /** pocStrings index given with SetInfo when someone else is talking. */
    private static final int CHANNEL_BUSY = 2;
    /** Frames handed to the app and not yet played: its ring holds 8. */
    private static final int PLAY_AHEAD = 8;

    /**
     * Robolectric calls resetters only of shadows listed by a generated ShadowProvider; the world
     * also reloads itself when it sees a new test application.
     */
    @Resetter
    public static void reset() {
        PocWorld.reset();
    }

    private static PocWorld w() {
        return PocWorld.get();
    }

    private static void post(Runnable callback) {
        PocWorld w = w();
        synchronized (w) {
            w.queue.add(callback);
        }
        PocEngine.TaskRunReturn();
    }

    @Implementation
    protected int TaskRun() {
        PocWorld w = w();
        List<Runnable> callbacks;
        synchronized (w) {
            callbacks = new ArrayList<>(w.queue);
            w.queue.clear();
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
        return 0;
    }

    @Implementation
    protected int Init() {
        w().endSession();
        return 0;
    }

    @Implementation
    protected int SetUrl(String url) {
        w().url = url;
        return 0;
    }

    @Implementation
    protected int SetParam(String section, String key, String value) {
        w().params.put(section + "/" + key, value);
        return 0;
    }

    @Implementation
    protected int SetParamEncode(String section, String key, String value) {
        w().params.put(section + "/" + key, value);
        return 0;
    }

    @Implementation
    protected long GetID() {
        PocWorld.User me = w().me;
        return me == null ? 0 : me.id;
    }

    @Implementation
    protected String GetAccount() {
        String account = w().params.get("User/Account");
        return account == null ? "" : account;
    }

    @Implementation
    protected String GetSelfName() {
        PocWorld.User me = w().me;
        return me == null ? "" : me.name;
    }

    @Implementation
    protected int GetPrivilege() {
        PocWorld.User me = w().me;
        return me == null ? 0 : me.privilege;
    }

    @Implementation
    protected int GetGpsInterval() {
        return w().gpsInterval;
    }

    @Implementation
    protected int GetCurrentState() {
        return w().state;
    }

    @Implementation
    protected int Login() {
        PocWorld w = w();
        if (w.state != 0) {
            return -1;
        }
        w.state = 1;
        post(() -> {
            PocEngine.ShowLoginingView();
            post(ShadowPocEngine::loginResult);
        });
        return 0;
    }

    private static void loginResult() {
        PocWorld w = w();
        PocWorld.User u = w.account(w.params.get("User/Account"));
        if (u != null && u.password.equals(w.params.get("User/Password"))) {
            w.me = u;
            u.online = true;
            u.groupId = w.firstGroupOf(u);
            w.state = 2;
            PocEngine.OpenPlay();
            PocEngine.ShowUserListView();
            PocEngine.UpdateGroup();
        } else {
            w.state = 0;
            PocEngine.ShowLoginView("Wrong account or password", LOGIN_FAILED);
        }
    }

    @Implementation
    protected int Logout() {
        PocWorld w = w();
        w.state = 3;
        post(() -> {
            w.endSession();
            PocEngine.ShowLoginView("Logged out", 0);
        });
        return 0;
    }

    private static PocWorld.Group groupAt(int index) {
        List<PocWorld.Group> list = w().groupList();
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private static PocWorld.User userAt(int gindex, int uindex) {
        PocWorld.Group g = groupAt(gindex);
        return g == null || uindex < 0 || uindex >= g.members.size() ? null : w().user(g.members.get(uindex));
    }

    @Implementation
    protected int GroupCount() {
        return w().groupList().size();
    }

    @Implementation
    protected long GetGroupId(int index) {
        PocWorld.Group g = groupAt(index);
        return g == null ? 0 : g.id;
    }

    @Implementation
    protected String GetGroupName(int index) {
        PocWorld.Group g = groupAt(index);
        return g == null ? "" : g.name;
    }

    @Implementation
    protected int GroupUserCount(int index) {
        PocWorld.Group g = groupAt(index);
        return g == null ? 0 : g.members.size();
    }

    @Implementation
    protected int GroupIsTmpGroup(int index) {
        PocWorld.Group g = groupAt(index);
        return g != null && g == w().tmp ? 1 : 0;
    }

    @Implementation
    protected int GroupIsMonitor(int index) {
        PocWorld.Group g = groupAt(index);
        return index > 0 && g != null && w().monitored.contains(g.id) ? 1 : 0;
    }

    @Implementation
    protected long GetGroupUserId(int gindex, int uindex) {
        PocWorld.User u = userAt(gindex, uindex);
        return u == null ? 0 : u.id;
    }

    @Implementation
    protected String GetGroupUserName(int gindex, int uindex) {
        PocWorld.User u = userAt(gindex, uindex);
        return u == null ? "" : u.name;
    }

    @Implementation
    protected int GetGroupUserStatus(int gindex, int uindex) {
        PocWorld.User u = userAt(gindex, uindex);
        return u == null ? 1 : w().status(u);
    }

    @Implementation
    protected int HasTmpGroup() {
        return w().tmp != null ? 1 : 0;
    }

    @Implementation
    protected long GetActiveGroupId() {
        PocWorld.User me = w().me;
        return me == null ? PocWorld.NO_GROUP : me.groupId;
    }

    @Implementation
    protected String GetActiveGroupName() {
        PocWorld w = w();
        PocWorld.Group g = w.me == null ? null : w.group(w.me.groupId);
        return g == null ? "" : g.name;
    }

    @Implementation
    protected int EnterGroup(long groupId) {
        PocWorld w = w();
        if (w.me == null || w.group(groupId) == null) {
            return -1;
        }
        w.me.groupId = groupId;
        post(PocEngine::UpdateGroup);
        return 0;
    }

    @Implementation
    protected int LeaveGroup() {
        PocWorld w = w();
        if (w.me == null) {
            return -1;
        }
        w.me.groupId = PocWorld.NO_GROUP;
        post(PocEngine::UpdateGroup);
        return 0;
    }

    @Implementation
    protected int AddMonitorGroup(long groupId) {
        PocWorld w = w();
        if (w.group(groupId) == null) {
            return -1;
        }
        w.monitored.add(groupId);
        post(() -> PocEngine.UpdateMonitor(groupId, 1));
        return 0;
    }

    @Implementation
    protected int RemoveMonitorGroup(long groupId) {
        PocWorld w = w();
        if (w.group(groupId) == null) {
            return -1;
        }
        w.monitored.remove(groupId);
        post(() -> PocEngine.UpdateMonitor(groupId, 0));
        return 0;
    }

    /** Makes a temporary group with me and the users and enters it; while one exists, ends it. */
    @Implementation
    protected int InviteTmpGroup(long[] ids) {
        PocWorld w = w();
        if (w.me == null) {
            return -1;
        }
        if (w.tmp != null) {
            w.endTmpGroup();
        } else {
            w.startTmpGroup(ids);
        }
        post(PocEngine::UpdateGroup);
        return 0;
    }

    @Implementation
    protected int PullUsersToGroup(long[] ids) {
        PocWorld w = w();
        PocWorld.Group g = w.me == null ? null : w.group(w.me.groupId);
        if (g == null) {
            return -1;
        }
        for (long id : ids) {
            PocWorld.User u = w.user(id);
            if (u != null && u.online) {
                u.groupId = g.id;
                if (!g.members.contains(id)) {
                    g.members.add(id);
                }
            }
        }
        post(PocEngine::UpdateUserList);
        return 0;
    }

    @Implementation
    protected int DisJoinUser(long[] ids) {
        PocWorld w = w();
        if (w.me == null || w.me.groupId == PocWorld.NO_GROUP) {
            return -1;
        }
        for (long id : ids) {
            PocWorld.User u = w.user(id);
            if (u != null && u != w.me && u.groupId == w.me.groupId) {
                u.groupId = PocWorld.NO_GROUP;
            }
        }
        post(PocEngine::UpdateUserList);
        return 0;
    }

    @Implementation
    protected int ForceUserExit(long[] ids) {
        PocWorld w = w();
        if (w.me == null) {
            return -1;
        }
        for (long id : ids) {
            PocWorld.User u = w.user(id);
            if (u != null && u != w.me) {
                u.online = false;
                u.groupId = PocWorld.NO_GROUP;
            }
        }
        post(PocEngine::UpdateUserList);
        return 0;
    }

    @Implementation
    protected int SendUserMsg(long userId, String msg) {
        return send(userId, false, msg);
    }

    @Implementation
    protected int SendGroupMsg(long groupId, String msg) {
        return send(groupId, true, msg);
    }

    private static int send(long target, boolean toGroup, String msg) {
        PocWorld w = w();
        if (w.me == null) {
            return -1;
        }
        synchronized (w) {
            w.sent.add(new PocWorld.Sent(target, toGroup, msg));
        }
        return 0;
    }

    @Implementation
    protected int StartPTT() {
        PocWorld w = w();
        PocWorld.User me = w.me;
        if (me == null || me.groupId == PocWorld.NO_GROUP) {
            return -1;
        }
        synchronized (w) {
            if (w.talker != null && w.talkGroupId == me.groupId) {
                post(() -> PocEngine.SetInfo("Channel busy", CHANNEL_BUSY));
                return -1;
            }
            if (w.meTalking) {
                return 0;
            }
            w.meTalking = true;
        }
        post(() -> {
            PocEngine.SetTalker((int) me.id, me.name, true);
            PocEngine.StartRecord();
        });
        return 0;
    }

    @Implementation
    protected int EndPTT() {
        PocWorld w = w();
        synchronized (w) {
            if (!w.meTalking) {
                return -1;
            }
            w.meTalking = false;
            w.recordedTalks++;
        }
        post(() -> {
            PocEngine.StopRecord();
            PocEngine.SetTalker(0, null, false);
        });
        return 0;
    }

    @Implementation
    protected static void RecordData(byte[] data, int length) {
        PocWorld w = w();
        synchronized (w) {
            if (w.meTalking) {
                w.recordedBytes += length;
            }
        }
    }

    @Implementation
    protected int SetTTSStatus(int speed) {
        w().ttsSpeed = speed;
        return 0;
    }

    @Implementation
    protected void SetGps(float longitude, float latitude) {
        w().setGps(Double.parseDouble(Float.toString(latitude)), Double.parseDouble(Float.toString(longitude)));
    }

    /** Copies the frame being played into the app's buffer. */
    @Implementation
    protected static void GetAudioData(byte[] data, int length) {
        PocWorld w = w();
        synchronized (w) {
            if (w.frame != null) {
                System.arraycopy(w.frame, 0, data, 0, Math.min(w.frame.length, Math.min(length, data.length)));
                w.frame = null;
            }
        }
    }

    /** The app's play thread has played one frame: hand it more. */
    @Implementation
    protected static void OutNeedDataNotify(int rest) {
        PocWorld w = w();
        synchronized (w) {
            if (w.talker == null) {
                return;
            }
            w.consumed++;
        }
        post(ShadowPocEngine::talkStep);
    }

    /** Hands the app frames up to PLAY_AHEAD beyond those played; once all are played, ends the talk. */
    private static void talkStep() {
        PocWorld w = w();
        synchronized (w) {
            if (w.talker == null) {
                return;
            }
            while (w.delivered < w.talkFrames.size() && w.delivered - w.consumed < PLAY_AHEAD) {
                w.frame = w.talkFrames.get(w.delivered++);
                PocEngine.PlayData(w.frame.length);
                if (w.frame != null) {
                    // the app did not take it (too large), so it will not be played
                    w.frame = null;
                    w.consumed++;
                }
            }
            if (w.consumed < w.talkFrames.size()) {
                return;
            }
            w.talker = null;
        }
        PocEngine.StopPlay();
        PocEngine.SetTalker(0, null, false);
    }

    // ---- other users, as the server would report them ----

    /**
     * User userId talks to group groupId with these PCM frames (8 kHz 16-bit mono, at most 6400
     * bytes each). Reaches me only when I am online and the group is my active or a monitored
     * one, and nobody (me included) is talking to me already; returns whether it does. The talk
     * ends (StopPlay, SetTalker(0, null, false)) once the app's play thread has played every
     * frame, so wait for otherTalking() to turn false.
     */
    public static boolean userTalks(long userId, long groupId, byte[]... frames) {
        PocWorld w = w();
        PocWorld.User u = w.user(userId);
        synchronized (w) {
            if (w.state != 2 || u == null || !u.online || w.talker != null || w.meTalking
                    || (groupId != w.me.groupId && !w.monitored.contains(groupId))) {
                return false;
            }
            w.talker = u;
            w.talkGroupId = groupId;
            w.talkFrames = Arrays.asList(frames);
            w.delivered = 0;
            w.consumed = 0;
        }
        post(() -> {
            PocEngine.SetTalker((int) u.id, u.name, true);
            PocEngine.StartPlay();
            talkStep();
        });
        return true;
    }

    /** User fromId sends me a text; reaches me only while I am online. */
    public static boolean userSendsMessage(long fromId, String text) {
        PocWorld w = w();
        PocWorld.User u = w.user(fromId);
        if (w.state != 2 || u == null) {
            return false;
        }
        post(() -> PocEngine.NotifyMsg(text, (int) u.id, u.name));
        return true;
    }

    /** User userId goes on line (into the first group they belong to) or off line. */
    public static void setUserOnline(long userId, boolean online) {
        PocWorld w = w();
        PocWorld.User u = w.user(userId);
        u.online = online;
        u.groupId = online ? w.firstGroupOf(u) : PocWorld.NO_GROUP;
        if (w.state == 2) {
            post(PocEngine::UpdateUserList);
        }
    }

    // ---- what tests read ----

    /** 0 offline, 1 logging in, 2 online, 3 logging out. */
    public static int state() {
        return w().state;
    }

    /** Bytes of my talks that reached the server (RecordData while talking), over all talks. */
    public static long recordedBytes() {
        PocWorld w = w();
        synchronized (w) {
            return w.recordedBytes;
        }
    }

    /** How many of my talks have ended (EndPTT). */
    public static int recordedTalks() {
        PocWorld w = w();
        synchronized (w) {
            return w.recordedTalks;
        }
    }

    /** Texts I sent, oldest first. */
    public static List<PocWorld.Sent> sentMessages() {
        PocWorld w = w();
        synchronized (w) {
            return new ArrayList<>(w.sent);
        }
    }

    /** My last position given with SetGps, {lat, lng}, or null. */
    public static double[] myGps() {
        PocWorld w = w();
        synchronized (w) {
            return w.gps;
        }
    }

    /** Whether another user's talk is still being played to me. */
    public static boolean otherTalking() {
        PocWorld w = w();
        synchronized (w) {
            return w.talker != null;
        }
    }
}

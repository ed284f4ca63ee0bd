// Stands in for the vendor's PoC server: the users, groups and positions behind the PoC library stand-in (ShadowPocEngine) and the PTT web API stand-in (PttApiServer).
package com.jaltatix.poc;

import android.app.Application;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's state, loaded from world.json, plus my session with it. Each test has a new
 * application, and the first use under a new application loads the world afresh.
 */
public class PocWorld {
    public static final long NO_GROUP = 0xFFFFFFFFL;
    static final long TMP_GROUP_ID = 9000;

    public static class User {
        public long id;
        public String account;
        public String password;
        public String name;
        public int privilege;
        public boolean online;
        /** The group the user is in now, NO_GROUP when none. */
        public transient long groupId = NO_GROUP;
    }

    public static class Group {
        public long id;
        public String name;
        public List<Long> members = new ArrayList<>();
    }

    public static class Position {
        public long userId;
        public double lat;
        public double lng;
        public int minutesAgo;
        /** When it was taken, epoch milliseconds. */
        public transient long time;
    }

    /** A text I sent: to a group (toGroup) or to a user. */
    public static class Sent {
        public final long target;
        public final boolean toGroup;
        public final String text;

        Sent(long target, boolean toGroup, String text) {
            this.target = target;
            this.toGroup = toGroup;
            this.text = text;
        }

        @Override
        public String toString() {
            return (toGroup ? "group " : "user ") + target + ": " + text;
        }
    }

    // world.json
    public int gpsInterval;
    public String newestVersion;
    public List<User> users;
    public List<Group> groups;
    public List<Position> positions;

    // my session: the library's side
    transient Application app;
    transient Map<String, String> params = new HashMap<>();
    transient int state;
    transient User me;
    transient Set<Long> monitored = new HashSet<>();
    transient Group tmp;
    transient Map<Long, Long> tmpReturn = new HashMap<>();
    transient List<Runnable> queue = new ArrayList<>();
    transient boolean meTalking;
    transient long recordedBytes;
    transient int recordedTalks;
    transient List<Sent> sent = new ArrayList<>();
    transient double[] gps;
    transient int ttsSpeed;
    transient String url;
    // another user's talk being played to me
    transient User talker;
    transient long talkGroupId;
    transient List<byte[]> talkFrames;
    transient int delivered;
    transient int consumed;
    transient byte[] frame;

    private static PocWorld world;

    public static synchronized PocWorld get() {
        Application app = RuntimeEnvironment.getApplication();
        if (world == null || world.app != app) {
            world = load();
            world.app = app;
        }
        return world;
    }

    static synchronized void reset() {
        world = null;
    }

    private static PocWorld load() {
        PocWorld w;
        try (Reader reader = new InputStreamReader(PocWorld.class.getResourceAsStream("world.json"), StandardCharsets.UTF_8)) {
            w = new Gson().fromJson(reader, PocWorld.class);
        } catch (IOException e) {
            throw new IllegalStateException("world.json", e);
        }
        long now = System.currentTimeMillis();
        for (Position p : w.positions) {
            p.time = now - p.minutesAgo * 60000L;
        }
        for (User u : w.users) {
            if (u.online) {
                u.groupId = w.firstGroupOf(u);
            }
        }
        return w;
    }

    public User user(long id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    User account(String account) {
        for (User u : users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    long firstGroupOf(User u) {
        for (Group g : groups) {
            if (g.members.contains(u.id)) {
                return g.id;
            }
        }
        return NO_GROUP;
    }

    /** What the library lists: index 0 the buddy list (all other users), my groups, the temporary group. */
    List<Group> groupList() {
        List<Group> list = new ArrayList<>();
        if (me == null) {
            return list;
        }
        Group buddies = new Group();
        buddies.name = "Friends";
        for (User u : users) {
            if (u != me) {
                buddies.members.add(u.id);
            }
        }
        list.add(buddies);
        for (Group g : groups) {
            if (g.members.contains(me.id)) {
                list.add(g);
            }
        }
        if (tmp != null) {
            list.add(tmp);
        }
        return list;
    }

    /** One of my groups (or the temporary one) by id, null when I have none such. */
    Group group(long id) {
        List<Group> list = groupList();
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).id == id) {
                return list.get(i);
            }
        }
        return null;
    }

    /** 1 offline, 3 online in my active group, 2 online elsewhere. */
    int status(User u) {
        if (!u.online) {
            return 1;
        }
        return me != null && me.groupId != NO_GROUP && u.groupId == me.groupId ? 3 : 2;
    }

    void startTmpGroup(long[] ids) {
        tmp = new Group();
        tmp.id = TMP_GROUP_ID;
        tmp.name = me.name;
        tmp.members.add(me.id);
        tmpReturn.clear();
        tmpReturn.put(me.id, me.groupId);
        me.groupId = tmp.id;
        for (long id : ids) {
            User u = user(id);
            if (u == null || tmp.members.contains(id)) {
                continue;
            }
            tmp.members.add(id);
            if (u.online) {
                tmpReturn.put(id, u.groupId);
                u.groupId = tmp.id;
            }
        }
    }

    /** Everyone still in the temporary group goes back to where they were. */
    void endTmpGroup() {
        for (User u : users) {
            if (u.groupId == tmp.id) {
                Long back = tmpReturn.get(u.id);
                u.groupId = back == null ? NO_GROUP : back;
            }
        }
        monitored.remove(tmp.id);
        tmp = null;
    }

    /** Ends my session without callbacks: used by Init and Logout. */
    synchronized void endSession() {
        if (tmp != null) {
            endTmpGroup();
        }
        if (me != null) {
            me.online = false;
            me.groupId = NO_GROUP;
        }
        me = null;
        state = 0;
        monitored.clear();
        meTalking = false;
        talker = null;
    }

    synchronized void setGps(double lat, double lng) {
        gps = new double[]{lat, lng};
        if (me != null) {
            Position p = new Position();
            p.userId = me.id;
            p.lat = lat;
            p.lng = lng;
            p.time = System.currentTimeMillis();
            positions.add(p);
        }
    }

    synchronized List<Position> positionsCopy() {
        return new ArrayList<>(positions);
    }
}

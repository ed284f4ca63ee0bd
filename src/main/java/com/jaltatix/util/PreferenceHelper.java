/*
 * Stores login, version, PTT credential and per-group flag data in one private SharedPreferences
 * file named by Const.PREF_NAME. The two per-group settings are each kept as a single JSON map of
 * group id to Boolean, and every change reads, edits and rewrites the whole map. All writes use
 * apply, which updates memory at once and saves to disk in the background.
 */
package com.jaltatix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class PreferenceHelper {
    private final String DEVICE_TOKEN = "device_token";
    private final String SESSION_TOKEN = "session_token";
    private final String APP_VERSION = "app_version";
    private final String USER_ID = "user_id";
    private final String USER_PICTURE = "picture";

    private final String PTT_USER_ID = "ptt_user_id";
    private final String PTT_USER_PASSWORD = "ptt_user_password";
    private final String GROUP_MONITOR_DATA = "group_monitor_data";
    private final String GROUP_MUTE_DATA = "group_mute_data";
    private final String PTT_USERNAME = "ptt_username";
    private final String PTT_PASSWORD = "ptt_password";

    private SharedPreferences app_prefs;
    /**
     * All later reads and writes go through this one preferences instance.
     */
    public PreferenceHelper(Context context) {
        app_prefs = context.getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
    }

    public void putUserId(int data) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putInt(USER_ID, data);
        edit.apply();
    }

    public int getUserId() {
        // 0 is returned when no user id has been stored.
        return app_prefs.getInt(USER_ID, 0);
    }

    public void putSessionToken(String data) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(SESSION_TOKEN, data);
        edit.apply();
    }

    public String getSessionToken() {
        return app_prefs.getString(SESSION_TOKEN, null);
    }

    public void putUserPicture(String data) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(USER_PICTURE, data);
        edit.apply();
    }

    public String getUserPicture() {
        return app_prefs.getString(USER_PICTURE, null);
    }

    public void putAppVersion(String appVersion) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(APP_VERSION, appVersion);
        edit.apply();
    }

    public String getAppVersion() {
        // "0.0" is returned before any version is stored.
        return app_prefs.getString(APP_VERSION, "0.0");
    }

    public void putPTTUserId(String data) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(PTT_USER_ID, data);
        edit.apply();
    }

    public String getPTTUserId() {
        // These PTT getters return "" rather than null when nothing is stored.
        return app_prefs.getString(PTT_USER_ID, "");
    }

    public void putPTTUserPassword(String data) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(PTT_USER_PASSWORD, data);
        edit.apply();
    }

    public String getPTTUserPassword() {
        return app_prefs.getString(PTT_USER_PASSWORD, "");
    }

    public void putGroupMonitorData(long groupId, Boolean isChecked) {
        HashMap<Long, Boolean> groupMonitorData = new HashMap<>();
        String json = new Gson().toJson(groupMonitorData);

        // "{}" is the fallback when the key is missing. An empty string (left by clearData) skips
        // parsing and keeps the new empty map, because Gson returns null for empty input.
        String json_data = app_prefs.getString(GROUP_MONITOR_DATA, json);
        if (!TextUtils.isEmpty(json_data)) {
            Type mapType = new TypeToken<HashMap<Long, Boolean>>(){}.getType();
            groupMonitorData = new Gson().fromJson(json_data, mapType);
        }

        // Only true flags are kept, and false removes the entry, so the map holds just checked
        // groups. For example, putting (5, true) on an empty map saves {"5":true}, and putting (5,
        // false) then saves {}.
        if (isChecked) {
            groupMonitorData.put(groupId, isChecked);
        } else if (groupMonitorData.containsKey(groupId)) {
            groupMonitorData.remove(groupId);
        }

        json = new Gson().toJson(groupMonitorData);
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(GROUP_MONITOR_DATA, json);
        edit.apply();
    }

    public Boolean getGroupMonitorData(long groupId) {
        HashMap<Long, Boolean> groupMonitorData = new HashMap<>();
        String json = new Gson().toJson(groupMonitorData);

        String json_data = app_prefs.getString(GROUP_MONITOR_DATA, json);
        if (!TextUtils.isEmpty(json_data)) {
            Type mapType = new TypeToken<HashMap<Long, Boolean>>(){}.getType();
            groupMonitorData = new Gson().fromJson(json_data, mapType);
        }

        // A group that was never set or was unchecked reads as false.
        if (groupMonitorData.containsKey(groupId)) {
            return groupMonitorData.get(groupId);
        }

        return false;
    }

    /**
     * This works the same way as putGroupMonitorData, but uses its own key and map.
     */
    public void putGroupMuteData(long groupId, Boolean isChecked) {
        HashMap<Long, Boolean> groupMuteData = new HashMap<>();
        String json = new Gson().toJson(groupMuteData);

        String json_data = app_prefs.getString(GROUP_MUTE_DATA, json);
        if (!TextUtils.isEmpty(json_data)) {
            Type mapType = new TypeToken<HashMap<Long, Boolean>>(){}.getType();
            groupMuteData = new Gson().fromJson(json_data, mapType);
        }

        if (isChecked) {
            groupMuteData.put(groupId, isChecked);
        } else if (groupMuteData.containsKey(groupId)) {
            groupMuteData.remove(groupId);
        }

        json = new Gson().toJson(groupMuteData);
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(GROUP_MUTE_DATA, json);
        edit.apply();
    }

    public Boolean getGroupMuteData(long groupId) {
        HashMap<Long, Boolean> groupMuteData = new HashMap<>();
        String json = new Gson().toJson(groupMuteData);

        String json_data = app_prefs.getString(GROUP_MUTE_DATA, json);
        if (!TextUtils.isEmpty(json_data)) {
            Type mapType = new TypeToken<HashMap<Long, Boolean>>(){}.getType();
            groupMuteData = new Gson().fromJson(json_data, mapType);
        }

        if (groupMuteData.containsKey(groupId)) {
            return groupMuteData.get(groupId);
        }

        return false;
    }

    /**
     * This resets only the two group maps to ""; the tokens and credentials stay.
     */
    public void clearData() {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(GROUP_MONITOR_DATA, "");
        edit.putString(GROUP_MUTE_DATA, "");
        edit.apply();
    }

    /**
     * This clears every key in the shared file, including the group maps and tokens, because it
     * opens the same file name through the given context.
     */
    public boolean logout(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        return true;
    }
}

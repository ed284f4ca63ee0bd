/*
 * A bound Android service that sits between the PoC engine and the screen, and it also runs
 * location, Bluetooth, speech and message storage. Engine callbacks such as ShowLoginView,
 * SetTalker and NotifyMsg become Handler messages for the attached MainView. The view in turn
 * calls the getters and actions here, and most of them delegate straight to the engine. The static
 * group and user lists, the two Show flags and checkedUserIds are shared with the view, and the
 * group actions consume checkedUserIds. onCreate must build and Init the engine before anything
 * else. Until setMainView attaches a view, every UI message is dropped.
 */
package com.jaltatix;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaltatix.api.ActionCallbackListener;
import com.jaltatix.api.AppAction;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.engine.MyBluetoothEngine;
import com.jaltatix.entity.Group;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.entity.User;
import com.jaltatix.manager.VoiceManager;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.CommonUtil;
import com.jaltatix.util.MySpeechSynthesizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Owns the PoC engine and hands its callbacks to MainView as messages whose what is the index of
 * the UI_ method in MainView.initMethod.
 */
public class PocService extends Service {
    private static final int UI_ShowUserListView = 0;
    private static final int UI_ShowLogoutView = 1;
    private static final int UI_ShowLoginView = 2;
    private static final int UI_ShowLoginingView = 3;
    private static final int UI_UpdateUserList = 4;
    private static final int UI_SetTalker = 5;
    private static final int UI_SetInfo = 6;
    private static final int UI_UpdateGroup = 7;
    private static final int UI_UpdateName = 8;
    private static final int UI_UpdateMonitor = 9;
    private static final int UI_NotifyMsg = 10;
    private static final int UI_NotifyData = 11;

    /**
     * Static, so they are shared by every user of this class; updateGroupItemList and
     * updateUserItemlList clear them and refill them from the engine.
     */
    public static ArrayList<Group> GroupItemlList = new ArrayList<Group>();
    public static ArrayList<User> UserItemlList = new ArrayList<User>();
    /**
     * Together with HasTmpGroup, ShowBuddyList picks the group index that getShowGroupIdx returns.
     */
    public static boolean ShowGroupList = true;
    public static boolean ShowBuddyList = false;

    private final IBinder binder = new PocBinder();
    private PocEngine engine;
    private MainView mainView;
    private Handler handler;
    private MySpeechSynthesizer speechSynthesizer;
    private VoiceManager voiceManager;
    private MyBluetoothEngine myBluetoothEngine;
    private DataBaseManager dataBaseManager;
    private LocationManager locationManager;
    private boolean locationRequested = false;
    /**
     * The list object itself is handed out by getCheckedUserIds for callers to fill;
     * inviteTmpGroup, pullUsersToGroup, disJoinUser and forceExitUser each send its ids and then
     * clear it.
     */
    private ArrayList<Long> checkedUserIds = new ArrayList<Long>();
    /**
     * Holds each SOS sender once, while sosMessageList gains one line per SOS and is emptied by
     * stopSOSWarn.
     */
    private ArrayList<Long> sosUserIds = new ArrayList<Long>();
    private ArrayList<String> sosMessageList = new ArrayList<String>();
    /**
     * The stream id returned by loopPlayVoice, kept so the looping alarm can be stopped later.
     */
    private int sosStreamId;
    private int userListShowType = 1;
    private boolean firstHasWindowFocusAndService = true;
    private View subView;
    /**
     * A fixed-width pattern, so the stored time strings sort as text in time order, which
     * DataBaseManager's ORDER BY time depends on.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Posted by onPostTaskRun, so engine.TaskRun always runs on the main looper whichever thread
     * asked for it.
     */
    private Runnable taskRun = new Runnable() {
        @Override
        public void run() {
            engine.TaskRun();
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Latitude and longitude are narrowed from double to float, which keeps about seven
            // significant digits; for example 116.397128 becomes roughly 116.39713.
            engine.SetGps((float) location.getLongitude(), (float) location.getLatitude());
            if (mainView != null) {
                mainView.onReceiveLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Volume changes are only passed on while a view is attached; otherwise they are ignored.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mainView != null) {
                mainView.onVolumeChange();
            }
        }
    };

    public class PocBinder extends Binder {
        public PocService getService() {
            // Callers can use the service object directly, which works only for clients in the
            // same process.
            return PocService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tied to the main looper, so taskRun and the ShowToast runnables run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        dataBaseManager = DataBaseManager.getInstance(this);
        // The engine must exist and be Init'ed before requestLocationUpdates, because that call
        // reads GetLocationInterval from the engine.
        engine = new PocEngine(this);
        engine.Init();
        speechSynthesizer = new MySpeechSynthesizer(this);
        voiceManager = new VoiceManager();
        myBluetoothEngine = new MyBluetoothEngine(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The first attempt; it does nothing if location permission is not yet granted.
        requestLocationUpdates();
        registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));

        // AutoLogin defaults to true, but a login only starts when both the stored account and the
        // stored password are non-empty.
        boolean autoLogin = AndroidUtil.loadSharedPreferences(this, "AutoLogin", true);
        if (autoLogin && !TextUtils.isEmpty(AndroidUtil.loadSharedPreferences(this, "Account", ""))
                && !TextUtils.isEmpty(AndroidUtil.loadSharedPreferences(this, "Password", ""))) {
            OnLogin();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending taskRun and toast post, so none runs after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(locationListener);
        unregisterReceiver(volumeReceiver);
        speechSynthesizer.shutdown();
        myBluetoothEngine.stopLeScan();
        myBluetoothEngine.disconnect();
        AndroidUtil.releaseCPU();
        super.onDestroy();
    }

    // Location needs the permission that MainView asks for, so this is tried again when it binds.
    private void requestLocationUpdates() {
        // locationRequested stops the listener from being registered twice when setMainView calls
        // this again.
        if (locationRequested || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A minimum distance of 0 means only the time interval from GetLocationInterval limits
        // updates.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GetLocationInterval(), 0, locationListener);
        locationRequested = true;
    }

    /**
     * When no view is attached the message is dropped, not queued, so the view must pull current
     * state from the getters when it attaches.
     */
    private void sendToMainView(int what, int arg1, int arg2, Object obj) {
        if (mainView != null) {
            mainView.handler().obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    public void onPostTaskRun() {
        handler.post(taskRun);
    }

    /**
     * Reads the stored credentials at call time; the password goes through SetParamEncode instead
     * of SetParam.
     */
    public void OnLogin() {
        engine.SetParam("User", "Account", AndroidUtil.loadSharedPreferences(this, "Account", ""));
        engine.SetParamEncode("User", "Password", AndroidUtil.loadSharedPreferences(this, "Password", ""));
        engine.Login();
    }

    public void LogOut() {
        engine.Logout();
    }

    public void ShowUserListView() {
        // acquireCPU is skipped when PowerSave is on; ShowLoginView and onDestroy call releaseCPU.
        if (!AndroidUtil.loadSharedPreferences(this, "PowerSave", false)) {
            AndroidUtil.acquireCPU(this);
        }
        // The check runs on a background thread. Its answer reaches the view only if one is still
        // attached when the callback runs, and a failure is only logged.
        AppAction.getInstance(this).checkVersion(AndroidUtil.getVersionName(this), new ActionCallbackListener<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (mainView != null) {
                    mainView.needUpdate(data);
                }
            }

            @Override
            public void onFailure(String errorEvent) {
                Log.e("checkVersion", errorEvent);
            }
        });
        // The view is switched at once, without waiting for the version check.
        sendToMainView(UI_ShowUserListView, 0, 0, null);
    }

    public void ShowLogoutView() {
        sendToMainView(UI_ShowLogoutView, 0, 0, null);
    }

    public void ShowLoginView(int loginState, String reason) {
        AndroidUtil.releaseCPU();
        sendToMainView(UI_ShowLoginView, loginState, 0, reason);
    }

    public void ShowLoginingView() {
        sendToMainView(UI_ShowLoginingView, 0, 0, null);
    }

    public void UpdateUserList() {
        sendToMainView(UI_UpdateUserList, 0, 0, null);
    }

    public void SetTalker(int userId, String userName, boolean talking) {
        // Example: user 42 starts talking, giving what 5, arg1 1, arg2 42 and obj holding the
        // name; when the user stops, arg1 is 0.
        sendToMainView(UI_SetTalker, talking ? 1 : 0, userId, userName);
    }

    public void SetInfo(int info) {
        // Info 2 also plays the busy tone unless BusyAlert is off, but the view receives every
        // info value.
        if (info == 2 && AndroidUtil.loadSharedPreferences(this, "BusyAlert", true)) {
            playVoice(PocEngine.Voice_busy_alert);
        }
        sendToMainView(UI_SetInfo, info, 0, null);
    }

    public void UpdateGroup() {
        sendToMainView(UI_UpdateGroup, 0, 0, null);
    }

    public void UpdateName(String selfName) {
        sendToMainView(UI_UpdateName, 0, 0, selfName);
    }

    public void UpdateMonitor(long groupId, int isJoin) {
        sendToMainView(UI_UpdateMonitor, (int) groupId, isJoin, null);
    }

    public void NotifyMsg(String msg, int fromId, String fromName) {
        // Stored as an incoming private message: groupId 0 and the sender in otherId, which is how
        // getUserMessages and getSortMessages group it by user.
        MyMessage message = new MyMessage();
        message.setMyId(GetId());
        message.setOtherId(fromId);
        message.setOtherName(fromName);
        message.setGroupId(0);
        message.setMessage(msg);
        message.setTime(dateFormat.format(System.currentTimeMillis()));
        message.setType(0);
        dataBaseManager.addMessage(message);

        // The match ignores case and surrounding spaces, so " Sos " triggers the alarm. The
        // earlier alarm stream is stopped before a new loop starts, so repeated SOS messages leave
        // one alarm playing.
        if (msg.trim().toLowerCase().equals("sos")) {
            if (!sosUserIds.contains((long) fromId)) {
                sosUserIds.add((long) fromId);
            }
            sosMessageList.add(fromName + " " + getString(R.string.sendSOSToYou));
            engine.stopPlay(sosStreamId);
            sosStreamId = engine.loopPlayVoice(PocEngine.Voice_Alarm);
        }
        // An SOS is still stored and forwarded like any other text.
        sendToMainView(UI_NotifyMsg, 0, 0, message);
    }

    // userId 0 is my own recording, any other id is the talker whose speech was saved.
    public void NotifyData(byte[] data, int userId, String userName) {
        MyMessage message = new MyMessage();
        message.setMyId(GetId());
        // The clip is filed under whichever group is active when it arrives.
        message.setGroupId(GetActiveGroupId());
        message.setGroupName(GetActiveGroupName());
        message.setData(data);
        message.setTime(dateFormat.format(System.currentTimeMillis()));
        if (userId == 0) {
            message.setType(1);
        } else {
            message.setType(0);
            message.setOtherId(userId);
            message.setOtherName(userName);
        }
        dataBaseManager.addMessage(message);
        sendToMainView(UI_NotifyData, 0, 0, message);
    }

    public void SendSOSData() {
        // Sends the same text that NotifyMsg turns into an alarm.
        engine.SendGroupMsg(engine.GetActiveGroupId(), "SOS");
        playVoice(PocEngine.Voice_Success);
    }

    public void stopSOSWarn() {
        // The alarm and pending messages are cleared, but sosUserIds is kept.
        engine.stopPlay(sosStreamId);
        sosMessageList.clear();
    }

    public ArrayList<Long> getSOSUserIds() {
        return sosUserIds;
    }

    public ArrayList<String> getSOSMessageList() {
        return sosMessageList;
    }

    public void showSubView(String text, WindowManager windowManager) {
        // Any previous overlay is removed first, so this service shows at most one; an empty text
        // just hides it.
        if (subView != null) {
            windowManager.removeView(subView);
            subView = null;
        }
        // Also returns when DisplayFlotWindow is off or, from Android 6, when overlay permission
        // is missing.
        if (TextUtils.isEmpty(text) || !AndroidUtil.loadSharedPreferences(this, "DisplayFlotWindow", true)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
            return;
        }
        subView = LayoutInflater.from(this).inflate(R.layout.note, null);
        ((TextView) subView.findViewById(R.id.textNote)).setText(text);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(subView, params);
    }

    public void OnStartPtt() {
        engine.StartPTT();
    }

    public void OnEndPtt() {
        engine.EndPTT();
    }

    public int GetCurrentState() {
        return engine.GetCurrentState();
    }

    public long GetId() {
        return engine.GetID();
    }

    public String GetAccount() {
        return engine.GetAccount();
    }

    public String GetSelfName() {
        return engine.GetSelfName();
    }

    public long GetActiveGroupId() {
        return engine.GetActiveGroupId();
    }

    public String GetActiveGroupName() {
        return engine.GetActiveGroupName();
    }

    public long GetGroupId(int index) {
        return engine.GetGroupId(index);
    }

    public String GetGroupName(int index) {
        return engine.GetGroupName(index);
    }

    public int GetGroupUserStatus(int gindex, int uindex) {
        return engine.GetGroupUserStatus(gindex, uindex);
    }

    public int GroupUserCount(int index) {
        return engine.GroupUserCount(index);
    }

    public int GroupIsTmpGroup(int index) {
        return engine.GroupIsTmpGroup(index);
    }

    public int GroupIsMonitor(int index) {
        return engine.GroupIsMonitor(index);
    }

    public boolean HasTmpGroup() {
        // Only an engine value of 1 counts as true.
        return engine.HasTmpGroup() == 1;
    }

    public int GetPrivilege() {
        return engine.GetPrivilege();
    }

    public long GetLocationInterval() {
        // The engine value is multiplied by 1000 to give the millisecond interval LocationManager
        // takes; for example 30 gives 30000.
        return engine.GetGpsInterval() * 1000L;
    }

    public int EnterGroup(long groupId) {
        return engine.EnterGroup(groupId);
    }

    public int LeaveGroup() {
        return engine.LeaveGroup();
    }

    public int AddMonitorGroup(long groupId) {
        return engine.AddMonitorGroup(groupId);
    }

    public int RemoveMonitorGroup(long groupId) {
        return engine.RemoveMonitorGroup(groupId);
    }

    public int SendGroupMsg(long groupId, String msg) {
        return engine.SendGroupMsg(groupId, msg);
    }

    public int SendUserMsg(long userId, String msg) {
        return engine.SendUserMsg(userId, msg);
    }

    public int SetUrl(String url) {
        return engine.SetUrl(url);
    }

    public int SetTTSStatus(int speed) {
        return engine.SetTTSStatus(speed);
    }

    // One Group per engine group index: index 0 is the buddy list, real groups start at 1.
    public void updateGroupItemList() {
        GroupItemlList.clear();
        // Only group ids are filled in; names and counts are read from the engine by index when
        // needed.
        int count = engine.GroupCount();
        for (int i = 0; i < count; i++) {
            Group group = new Group();
            group.setGroupId(engine.GetGroupId(i));
            GroupItemlList.add(group);
        }
    }

    public void updateUserItemlList() {
        UserItemlList.clear();
        // Fills the list from whichever group getShowGroupIdx chooses.
        int index = getShowGroupIdx();
        int count = engine.GroupUserCount(index);
        for (int i = 0; i < count; i++) {
            UserItemlList.add(getGroupUser(index, i));
        }
    }

    private User getGroupUser(int gindex, int uindex) {
        User user = new User();
        user.setId(engine.GetGroupUserId(gindex, uindex));
        user.setName(engine.GetGroupUserName(gindex, uindex));
        user.setStatus(engine.GetGroupUserStatus(gindex, uindex));
        return user;
    }

    // A temporary group is shown even from the buddy list, as MainView.UpdateGroup titles it.
    public int getShowGroupIdx() {
        // Example: buddy list chosen and no temporary group gives 0; once a temporary group
        // exists, the active group's index is returned.
        if (ShowBuddyList && !HasTmpGroup()) {
            return 0;
        }
        return getActiveGroupIdx();
    }

    public int getGroupIdx(long groupId) {
        int count = engine.GroupCount();
        for (int i = 0; i < count; i++) {
            if (engine.GetGroupId(i) == groupId) {
                return i;
            }
        }
        // An unknown id falls back to index 0, the buddy list.
        return 0;
    }

    public int getActiveGroupIdx() {
        return getGroupIdx(engine.GetActiveGroupId());
    }

    public User getUser(long userId) {
        // Searches only group index 0, so a user who is not a buddy gives null.
        int count = engine.GroupUserCount(0);
        for (int i = 0; i < count; i++) {
            if (engine.GetGroupUserId(0, i) == userId) {
                return getGroupUser(0, i);
            }
        }
        return null;
    }

    public User getOnlineUser(long userId) {
        User user = getUser(userId);
        // Status 1 is treated as offline here.
        if (user == null || user.getStatus() == 1) {
            return null;
        }
        return user;
    }

    public int getUserItemIdx(long userId) {
        for (int i = 0; i < UserItemlList.size(); i++) {
            if (UserItemlList.get(i).getId() == userId) {
                return i;
            }
        }
        // An id that is not found also gives 0, the same as the first item.
        return 0;
    }

    public String[] getUserNames() {
        String[] names = new String[UserItemlList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = UserItemlList.get(i).getName();
        }
        return names;
    }

    public ArrayList<Long> getCheckedUserIds() {
        return checkedUserIds;
    }

    // While a temporary group exists the engine ends it instead of inviting.
    public void inviteTmpGroup() {
        // The checked ids are sent and then cleared, so the next selection starts empty.
        engine.InviteTmpGroup(CommonUtil.ArrayListToArray(checkedUserIds));
        checkedUserIds.clear();
    }

    public void pullUsersToGroup() {
        engine.PullUsersToGroup(CommonUtil.ArrayListToArray(checkedUserIds));
        checkedUserIds.clear();
    }

    public void disJoinUser() {
        engine.DisJoinUser(CommonUtil.ArrayListToArray(checkedUserIds));
        checkedUserIds.clear();
    }

    public void forceExitUser() {
        engine.ForceUserExit(CommonUtil.ArrayListToArray(checkedUserIds));
        checkedUserIds.clear();
    }

    public int getUserListShowType() {
        return userListShowType;
    }

    public void setUserListShowType(int showType) {
        userListShowType = showType;
    }

    public void setShowGroupList(boolean show) {
        ShowGroupList = show;
    }

    public void setShowBuddyList(boolean show) {
        ShowBuddyList = show;
    }

    public boolean isFirstHasWindowFocusAndService() {
        return firstHasWindowFocusAndService;
    }

    public void setFirstHasWindowFocusAndService(boolean first) {
        firstHasWindowFocusAndService = first;
    }

    public void setMainView(MainView view) {
        // The Bluetooth engine gets the same view; passing null detaches both.
        mainView = view;
        myBluetoothEngine.setMainView(view);
        requestLocationUpdates();
    }

    public String[] getPocStrings() {
        return getResources().getStringArray(R.array.pocStrings);
    }

    public MyBluetoothEngine getBluetoothEngine() {
        return myBluetoothEngine;
    }

    public int getCurrentBluetoothState() {
        return myBluetoothEngine.getState();
    }

    public void bluetoothStateClick() {
        // A scan starts only while no device is connected.
        if (!myBluetoothEngine.isConnected()) {
            myBluetoothEngine.startLeScan();
        }
    }

    public void bluetoothStateLongClick() {
        myBluetoothEngine.disconnect();
        // Forgets the device as well as disconnecting, so the next tap scans for a new one.
        myBluetoothEngine.setBluetoothDevice(null);
    }

    public void playVoice(int number) {
        PocEngine.playVoice(number);
    }

    public void voiceBroadcast(String text, boolean clear) {
        // VoiceBroadcast defaults to on; the clear flag is passed to the synthesizer unchanged.
        if (AndroidUtil.loadSharedPreferences(this, "VoiceBroadcast", true)) {
            speechSynthesizer.speak(text, clear);
        }
    }

    public void stopVoiceBroadcast() {
        speechSynthesizer.stop();
    }

    public void ShowToast(final String text) {
        // Posting makes this callable from any thread, since the toast is always shown on the main
        // looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AndroidUtil.showToast(PocService.this, text);
            }
        });
    }

    public VoiceManager getVoice() {
        return voiceManager;
    }

    public void PlayVoice(byte[] data) {
        voiceManager.PlayVoice(data);
    }
}

/*
 * Android push-to-talk audio bridge: Java declarations of native (JNI) methods for login, groups,
 * messaging and talk control, plus static methods that forward events to the PocService kept in a
 * static field. Outgoing audio is captured by RecordThread in 1600-byte microphone blocks and
 * handed to the native RecordData. Incoming audio is pulled by PlayData through GetAudioData into
 * an 8-slot byte ring, and only the slot index is posted to PlayThread, a Looper thread that does
 * every AudioTrack start, write and stop in message order. Prompt tones come from a SoundPool and
 * are suppressed while the phone is not idle. A PocEngine must be constructed before the static
 * methods that use service run, and OpenPlay must run before any play call.
 */
package com.jaltatix;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaltatix.common.Config;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

public class PocEngine {
    /**
     * Set by the constructor and read by the forwarding, tone, record and play methods; a later
     * constructor call replaces it for all of them, and those methods dereference null if no
     * instance was built.
     */
    private static PocService service;
     //alert tone numbers
    public static final int Voice_Begin = 0;
    public static final int Voice_End = 1;
    public static final int Voice_Other_Begin = 2;
    public static final int Voice_Other_End = 3;
    public static final int Voice_Error = 4;
    public static final int Voice_Success = 5;
    public static final int Voice_Alarm = 6;
    public static final int Voice_Rongqia_Begin = 7;
    public static final int Voice_Rongqia_End = 8;
    public static final int Voice_Rongqia_Key = 9;
    public static final int Voice_Fixedaccount_Begin = 10;
    public static final int Voice_Fixedaccount_End = 11;
    public static final int Voice_Red_Begin = 12;
    public static final int Voice_Red_OtherBegin = 13;
    public static final int Voice_busy_alert = 14;
    /**
     * Sixteen slots: indices 0 to 14 match the named tone constants and slot 15 is loaded in
     * InitSoundPool with no constant. playVoice and loopPlayVoice index this array directly, so a
     * number outside 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    protected static int[] SoundId = new int[16];
    protected static SoundPool soundPool;
    //declare a simple date format
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Collects encoded audio while the "RecordAudio" preference is on; StopRecord and ActStopPlay
     * pass its bytes to service.NotifyData and then reset it so the next transmission starts
     * empty.
     */
    private static ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * Last talker with a positive id, as set by SetTalker; ActStopPlay sends it with the recorded
     * incoming audio.
     */
    private static long speakUserId;
    private static String speakUserName;
    private static PlayThread playThread;
    private static AudioTrack audioTrack;
    /**
     * Written by StartRecord and StopRecord on the caller's thread and read on every pass of
     * RecordThread's loop; volatile makes the loop see false and leave.
     */
    private static volatile boolean isRecording = false;
    /**
     * In this file it changes only in ActStartPlay and ActStopPlay on the play thread, and
     * HandleData discards data while it is false.
     */
    public static boolean isPlaying = false;
    /**
     * Ring of 8 buffers of 6400 bytes. PlayData fills slot java_data_next and the play thread
     * later reads that same slot by index, so a slot is refilled by the eighth PlayData call after
     * it.
     */
    private static byte[][] java_data = new byte[8][6400];
    /**
     * Number of rows, 8, not the 6400-byte row size; PlayData wraps java_data_next at this value.
     */
    private static int java_data_length = java_data.length;
    private static int java_data_free;
    private static int java_data_next = 0;
    private static LoudnessEnhancer loudnessEnhancer;
    private static DataBaseManager dataBaseManager;

    //audio format: 8 kHz, mono, 16-bit PCM
    private static final int frequency = 8000;
    private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private static float rate = 1.0f;

    /**
     * Builds the SoundPool on STREAM_MUSIC with the service as context, so every tone can be
     * played once loading finishes.
     */
    public PocEngine(PocService pocService) {
        service = pocService;
        dataBaseManager = DataBaseManager.getInstance(service);
        CreateSoundPool(service,AudioManager.STREAM_MUSIC);
    }

    /**
     * Sound ids belong to one pool, so replacing the pool requires loading every tone again, which
     * InitSoundPool does. The old pool is released first to free its sounds and streams; the new
     * one plays at most 5 streams at once on the given stream type.
     */
    public static void CreateSoundPool(Context context,int type){
        if(soundPool != null)
            soundPool.release();
        soundPool = new SoundPool(5, type, 0);
        InitSoundPool(context);
    }

    /**
     * load returns an id at once and decodes in the background, so a tone played right after this
     * call may not sound yet. The same begin or end resource is loaded under several slots so that
     * each tone variant has its own id.
     */
    public static void InitSoundPool(Context context){
        SoundId[Voice_Begin] = soundPool.load(context, R.raw.walkietalkie_key, 0);
        SoundId[Voice_End] = soundPool.load(context, R.raw.walkietalkie_end, 0);
        SoundId[Voice_Other_Begin] = soundPool.load(context, R.raw.begin, 0);
        SoundId[Voice_Other_End] = soundPool.load(context, R.raw.end, 0);
        SoundId[Voice_Error] = soundPool.load(context, R.raw.error, 0);
        SoundId[Voice_Success] = soundPool.load(context, R.raw.success, 0);
        SoundId[Voice_Alarm] = soundPool.load(context, R.raw.alarm, 0);
        SoundId[Voice_Rongqia_Begin] = soundPool.load(context, R.raw.begin, 0);
        SoundId[Voice_Rongqia_End] = soundPool.load(context, R.raw.end, 0);
        SoundId[Voice_Rongqia_Key] = soundPool.load(context, R.raw.rongqia_key, 0);
        SoundId[Voice_Fixedaccount_Begin] = soundPool.load(context, R.raw.begin, 0);
        SoundId[Voice_Fixedaccount_End] = soundPool.load(context, R.raw.end, 0);
        SoundId[Voice_Red_Begin] = soundPool.load(context, R.raw.begin, 0);
        SoundId[Voice_Red_OtherBegin] = soundPool.load(context, R.raw.begin, 0);
        SoundId[Voice_busy_alert] = soundPool.load(context, R.raw.busy, 0);
        SoundId[15] = soundPool.load(context, R.raw.mute, 0);
    }

    /**
     * Routes audio to Bluetooth SCO first, then plays nothing unless the phone's call state is
     * idle. Begin and end tones also need "SpeechPrompting" and the matching "PttStartAlert" or
     * "PttEndAlert" preference, each true when unset, and Config.VersionType picks the slot. Any
     * other number plays SoundId[number] with no preference check.
     */
    public static void playVoice(int number) {
        AndroidUtil.setBluetoothSco(service);
        TelephonyManager telMgr = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telMgr.getCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        // Example: Voice_Other_Begin with VersionType 21 plays the Voice_Red_OtherBegin slot,
        // while with a VersionType other than 19, 2 or 21 it plays the Voice_Begin slot, the same
        // tone as the local begin.
        if (number == Voice_Begin || number == Voice_Other_Begin) {
            boolean allowed = AndroidUtil.loadSharedPreferences(service, "SpeechPrompting", true);
            if (!allowed)
                return;
            boolean startAlert = AndroidUtil.loadSharedPreferences(service, "PttStartAlert", true);
            if (!startAlert)
                return;
            if (Config.VersionType == 19) {
                // Arguments are left and right volume 0.8, highest priority, loop 0 so the tone
                // plays once, and playback rate 1.
                soundPool.play(SoundId[Voice_Rongqia_Begin], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            } else if (Config.VersionType == 2) {
                soundPool.play(SoundId[Voice_Fixedaccount_Begin], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            } else if (Config.VersionType == 21) {
                if (number == Voice_Begin)
                    soundPool.play(SoundId[Voice_Red_Begin], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
                else
                    soundPool.play(SoundId[Voice_Red_OtherBegin], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            } else {
                soundPool.play(SoundId[Voice_Begin], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            }
        } else if (number == Voice_End || number == Voice_Other_End) {
            boolean allowed = AndroidUtil.loadSharedPreferences(service, "SpeechPrompting", true);
            if (!allowed)
                return;
            boolean endAlert = AndroidUtil.loadSharedPreferences(service, "PttEndAlert", true);
            if (!endAlert)
                return;
            if (Config.VersionType == 19) {
                soundPool.play(SoundId[Voice_Rongqia_End], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            } else if (Config.VersionType == 2) {
                soundPool.play(SoundId[Voice_Fixedaccount_End], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            } else {
                soundPool.play(SoundId[Voice_End], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
            }
        } else {
            soundPool.play(SoundId[number], 0.8f, 0.8f, Integer.MAX_VALUE, 0, 1);
        }
    }

    /**
     * Loop value -1 repeats the tone until stopPlay is called with the returned stream id. It
     * returns 0 when the phone is not idle, and unlike playVoice it sets up no Bluetooth SCO and
     * checks no preferences.
     */
    public int loopPlayVoice(int number){
        TelephonyManager telMgr = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telMgr.getCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return 0;
        }else{
            int v = soundPool.play(SoundId[number], 0.8f, 0.8f, Integer.MAX_VALUE, -1, 1);
            Log.e("loopPlayVoice", "" + v);
            return v;
        }
    }

    /**
     * Takes the stream id that loopPlayVoice returned, not a tone number.
     */
    public void stopPlay(int streamId) {
        soundPool.stop(streamId);
    }

    /**
     * Declared native, so each call runs through JNI and throws UnsatisfiedLinkError if no
     * matching native implementation has been loaded.
     */
    public native int Init();

    public native int SetUrl(String url);
    public native String GetUrl();
    public native String GetIp();
    public native int SetParamEncode(String section, String key, String value);
    public native int SetParam(String section, String key, String value);
    public native long GetID();
    public native String GetAccount();
    public native String GetSelfName();
    public native String GetPwd();
    public native int Login();
    public native int CancelLogin();
    public native int GetCurrentState();
    public native int Logout();
    public native int Destroy();
    
    public native long GetGroupId(int index);
    public native String GetGroupName(int index);
    public native long GetGroupUserId(int gindex, int uindex);
    public native String GetGroupUserName(int gindex, int uindex);
    public native int GetGroupUserStatus(int gindex, int uindex);
    public native int GroupCount();
    public native int GroupIsTmpGroup(int index);
    public native int GroupUserCount(int index);
    public native int InviteTmpGroup(long[] impl_ids);
    public native int PullUsersToGroup(long[] impl_ids);
    public native int DisJoinUser(long[] impl_ids);
    public native int ForceUserExit(long[] impl_ids);
    public native String GetActiveGroupName();
    public native long GetActiveGroupId();
    public native int SendUserMsg(long userid, String msg);
    public native int SendUserData(long userid, byte[] data);
    public native int SendGroupMsg(long groupid, String msg);
    public native int SendGroupData(long groupid, byte[] data);
    public native int StartPTT();
    public native int EndPTT();
    public native int SetTTSStatus(int speed);
    public native int SetLanguage(int language);
    public native int AddMonitorGroup(long groupid);
    public native int RemoveMonitorGroup(long groupid);
    public native int EnterGroup(long groupid);
    public native int LeaveGroup();
    public native int GetPrivilege();
    public native int GetGpsInterval();
    public native void SetGps(float longitude, float latitude);
    public native int HasTmpGroup();
    public native int SetLogType(int type);
    public native int SetHeartTime(int time);
    public native int SetPttTimeLimit(int time);
    public native int GroupIsMonitor(int index);
    
    public native int TaskRun();
    public native int TaskCancel();
    /**
     * Hands completion of the native task to the service's onPostTaskRun.
     */
    public static void TaskRunReturn() {
        service.onPostTaskRun();
    }

    public static void ShowUserListView() {
        service.ShowUserListView();
    }

    public static void ShowLogoutView() {
        service.ShowLogoutView();
    }

    /**
     * Arguments reach the service in the reverse order, state first and reason second.
     */
    public static void ShowLoginView(String reason, int loginState) {
        service.ShowLoginView(loginState, reason);
    }

    public static void ShowLoginingView() {
        service.ShowLoginingView();
    }

    public static void UpdateUserList() {
        service.UpdateUserList();
    }
    
    /**
     * Every call is forwarded, but the remembered talker changes only for a positive userId, so a
     * call with 0 leaves the previous speaker for ActStopPlay to report.
     */
    public static void SetTalker(int userId, String userName, boolean talking) {
        service.SetTalker(userId, userName, talking);
        if (userId > 0) {
            speakUserId = userId;
            speakUserName = userName;
        }
    }

    public static void SetInfo(String info, int flag) {
        service.SetInfo(flag);
    }

    public static void UpdateGroup() {
        service.UpdateGroup();
    }

    public static void UpdateName(String selfName) {
        service.UpdateName(selfName);
    }

    public static void UpdateMonitor(long groupId, int isJoin) {
        service.UpdateMonitor(groupId, isJoin);
    }

    public static void NotifyMsg(String msg, int from_user_id, String from_user_name) {
        service.NotifyMsg(msg, from_user_id, from_user_name);
    }

    public static void NotifyData(byte[] data, int from_user_id, String from_user_name) {
        service.NotifyData(data, from_user_id, from_user_name);
    }

    /**
     * Like the other Handle methods below, it only logs the error code and changes no state.
     */
    public static void HandleInviteTmpGroup(int error) {
        Log.i("poc", "HandleInviteTmpGroup:" + error);
    }

    public static void HandlePullUsersToGroup(int error) {
        Log.i("poc", "HandlePullUsersToGroup:" + error);
    }

    public static void HandleDisJoinUser(int error) {
        Log.i("poc", "HandleDisJoinUser:" + error);
    }

    public static void HandleEnterGroup(long groupId, int error) {
        Log.i("poc", "HandleEnterGroup:" + error);
    }

    public static void HandleLeaveGroup(long groupId, int error) {
        Log.i("poc", "HandleLeaveGroup:" + error);
    }

    public static void HandleStartPTT(int error) {
        Log.i("poc", "HandleStartPTT:" + error);
    }

    public static void HandleForceUserExit(int error) {
        Log.i("poc", "HandleForceUserExit:" + error);
    }

    public static void TTSStop() {
        Log.i("poc", "TTSStop");
    }

    public static void TTSSpk(String text) {
        Log.i("poc", "UI_TTSSpk:" + text);
    }
    
    /**
     * The flag is set before the thread starts so its read loop runs at once; each call starts a
     * new RecordThread, which plays the begin tone itself after recording starts.
     */
    public static void StartRecord() {
        isRecording = true;
        AndroidUtil.requestAudioFocus(service);
        RecordThread recordThread = new RecordThread();
        recordThread.setPriority(Thread.MAX_PRIORITY);
        recordThread.start();
    }

    /**
     * Receives each captured PCM block of readBufferSize bytes from RecordThread.
     */
    public static native void RecordData(byte[] data, int length);

    /**
     * Clearing the flag makes RecordThread leave its loop after the read in progress returns; that
     * thread then stops the recorder and plays the end tone. Collected audio goes to NotifyData
     * with user id 0 and a null name.
     */
    public static void StopRecord() {
        isRecording = false;
        AndroidUtil.abandonAudioFocus(service);
        boolean RecordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
        if (RecordAudio) {
            byte[] data = byteArrayOutputStream.toByteArray();
            service.NotifyData(data, 0, null);
            byteArrayOutputStream.reset();
        }
    }

    public static void OpenRecord() {
        Log.i("poc", "OpenRecord");
    }
    
    /**
     * The enhancer is bound to the old track's session, so both are released before a new track is
     * built. The buffer is at least 1600 bytes: at 8000 samples per second and 2 bytes per sample
     * that is 16000 bytes a second, so 1600 bytes hold 100 ms.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static void CreateAudioTrack(int stream){
            if (audioTrack != null){
                audioTrack.flush();
                audioTrack.release();
            }
            if (loudnessEnhancer != null) {
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }
            int minBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);   
            if(minBufSize < 1600)
            minBufSize = 1600;
            audioTrack = new AudioTrack(stream, frequency, channelConfiguration, audioEncoding, minBufSize, AudioTrack.MODE_STREAM);
            // Track gain goes to the maximum; ActStartPlay may add gain through the enhancer on
            // top of it.
            audioTrack.setStereoVolume(audioTrack.getMaxVolume(), audioTrack.getMaxVolume());
        try {
            // Class.forName makes a class that is not present fail here as an exception, which is
            // caught, instead of the construction below failing; loudnessEnhancer then stays null.
            Class.forName("android.media.audiofx.LoudnessEnhancer");
            // Attaching to the new track's session id makes the enhancer act on this track's
            // output only.
            loudnessEnhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
            loudnessEnhancer.setEnabled(true);
        } catch (Exception e) {
            Log.e("LoudnessEnhancer", e.getMessage());
        }
    }

    /**
     * OpenPlay must run before StartPlay, StopPlay or PlayData, because they use playThread and
     * its handler; it returns once the handler exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static void OpenPlay(){
        CreateAudioTrack(AudioManager.STREAM_MUSIC);
        playThread = new PlayThread();
        playThread.setPriority(Thread.MAX_PRIORITY);
        playThread.start();
        // Locks the same object that run() notifies through synchronized(this). The while recheck
        // covers a notify that came before this thread waited and any spurious wakeup; after an
        // interrupt the flag is restored and mHandler may still be null.
        synchronized (playThread) {
            while (playThread.mHandler == null) {
                try {
                    playThread.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Posts a message and returns at once; it is handled in queue order with the PlayData messages
     * posted before it.
     */
    public static void StartPlay() {
        playThread.startPlay();
    }

    public static void StopPlay() {
        playThread.stopPlay();
    }
    public static native void GetAudioData(byte[] data, int length);
    /**
     * Sizes above 6400 are dropped because a ring slot holds only 6400 bytes. The native side is
     * asked for 6400 bytes into the current slot, but only size bytes are played and encoded.
     * Example: java_data_next 7 uses slot 7, becomes 8 and wraps to 0.
     */
    public static void PlayData(int size) {
        if(size > 6400) return;
        GetAudioData(java_data[java_data_next], 6400);
        playThread.playData(java_data_next, size);
        boolean RecordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
        if (RecordAudio)
            service.getVoice().EncodeRecordData(java_data[java_data_next], size, byteArrayOutputStream);
        java_data_next++;
        if (java_data_next >= java_data_length)
            java_data_next = 0;
        Log.i("poc",System.currentTimeMillis() +":"+"PlayData:" + size);
    }
    /**
     * Called from HandleData with the leftover byte count below 320 after the full chunks are
     * written.
     */
    public static native void OutNeedDataNotify(int remaining);
    /**
     * Opens a new microphone recorder on each run. If it does not initialize it is released and a
     * toast is shown; otherwise it reads 1600-byte blocks, 100 ms each at this format, until
     * isRecording is cleared. An exception inside one block is logged and the loop goes on; any
     * other exception releases the recorder.
     */
    public static class RecordThread extends Thread {
        @Override
        public void run() {
            AudioRecord audioRecord = null;
            try{
            int minBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);  
            if(minBufSize < 1600)
            minBufSize = 1600;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, minBufSize);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                int bufLength = 1600;
                byte[] buffer = new byte[bufLength];
                audioRecord.startRecording();
                playVoice(Voice_Begin);
                AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.startrecord");
                while (isRecording) {
                    // Blocks until data arrives; negative error codes are skipped by the check
                    // below.
                    int readBufferSize = audioRecord.read(buffer, 0, bufLength);
                    Log.i("poc", "read:" + readBufferSize);
                    if (readBufferSize > 0){
                        try{
                        RecordData(buffer, readBufferSize);
                        // Read for each block, so switching the preference takes effect in the
                        // middle of a transmission.
                        boolean RecordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
                        if (RecordAudio){
                            service.getVoice().EncodeRecordData(buffer, readBufferSize, byteArrayOutputStream);
                        }
                        }catch (Exception e) {
                            Log.e("RecordData", "msg:" + e.getMessage());
                        }
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                playVoice(Voice_End);
                AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.stoprecord");
            } else {
                audioRecord.release();
                service.ShowToast(service.getString(R.string.recordInitFailed));
            }
            }catch (Exception e) {
                Log.e("AudioRecord", "msg:" + e.getMessage());
                if (audioRecord != null) audioRecord.release();
            }
        }
    }

    /**
     * Runs a Looper so that every AudioTrack start, write, pause and stop happens on this one
     * thread in message order, and HandleData never runs at the same time as ActStopPlay.
     */
    public static class PlayThread extends Thread {
        public static final int MSG_PLAY_DATA = 10;
        public static final int MSG_START_PLAY = 11;
        public static final int MSG_STOP_PLAY = 12;
        public Handler mHandler;
        /**
         * mHandler is set once run() has begun; OpenPlay waits for it.
         */
        public void playData(int index, int size) {
            // Only the ring slot index and byte count travel in arg1 and arg2; the handler reads
            // java_data[index] when the message is processed.
            Message msg = mHandler.obtainMessage(MSG_PLAY_DATA, index, size);
            mHandler.sendMessage(msg);
        }

        public void startPlay() {
            Message msg = mHandler.obtainMessage(MSG_START_PLAY);
            mHandler.sendMessage(msg);
            Log.e("startPlay", "startPlay");
        }

        public void stopPlay() {
            Message msg = mHandler.obtainMessage(MSG_STOP_PLAY);
            mHandler.sendMessage(msg);
            Log.e("stopPlay", "stopPlay");
        }

        /**
         * Discards the data while not playing or while the phone is not idle, and restarts the
         * track if ActStopPlay stopped it. Example: size 1000 writes 320 bytes at offsets 0, 320
         * and 640, leaves other at 40, calls OutNeedDataNotify(40) and then writes 40 bytes at
         * 960; size 960 notifies 0 and writes no tail.
         */
        public void HandleData(Message msg) {
            Log.e("HandleData","HandleData");
            if (!isPlaying) return;
            TelephonyManager telMgr = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telMgr.getCallState();
            if (callState != TelephonyManager.CALL_STATE_IDLE)
                return;
            try {
                if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
                    audioTrack.play();
                }
                int index = msg.arg1;
                int size = msg.arg2;
                if (isPlaying) {
                    int other = size;
                    //write in 320-byte chunks (20 ms of 8 kHz 16-bit mono)
                    while (other >= 320) {
                        audioTrack.write(java_data[index], size - other, 320);
                        other -= 320;
                    }
                    OutNeedDataNotify(other);
                    if(other > 0)
                    audioTrack.write(java_data[index], size - other, other);
                }
            } catch (Exception e) {
                Log.e("AudioTrack", e.getMessage());
            }
        }

        /**
         * Does work only on the first start after a stop. The track itself is not started here;
         * HandleData starts it when data arrives. The "LoudnessEnhance" preference times 100 is
         * the target gain in millibels, so 6 gives 600 mB, which is 6 dB, and the default 0 adds
         * nothing.
         */
        public void ActStartPlay() {
            if (!isPlaying) {
                isPlaying = true;
                AndroidUtil.setBluetoothSco(service);
                AndroidUtil.requestAudioFocus(service);
                AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.startplay");
                if(loudnessEnhancer != null) {
                    int value = AndroidUtil.loadSharedPreferences(service, "LoudnessEnhance", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        loudnessEnhancer.setTargetGain(value * 100);
                }
                playVoice(Voice_Other_Begin);
            }
        }

        /**
         * Acts only while playing. The track is paused and flushed before it is stopped. Recorded
         * incoming audio is reported with the last talker set through SetTalker.
         */
        public void ActStopPlay() {
            if (isPlaying) {
                isPlaying = false;
                // flush only drops queued data of a paused or stopped track
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
                AndroidUtil.abandonAudioFocus(service);
                AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.stopplay");
                playVoice(Voice_Other_End);
                boolean RecordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
                if (RecordAudio) {
                    byte[] data = byteArrayOutputStream.toByteArray();
                    service.NotifyData(data, (int)speakUserId, speakUserName);
                    byteArrayOutputStream.reset();
                }
            }
        }

        @Override
        public void run() {
        // Looper.prepare must come before new Handler(), which binds to the current thread's
        // looper. notifyAll then wakes OpenPlay, and Looper.loop dispatches messages on this
        // thread.
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case MSG_PLAY_DATA:
                    HandleData(msg);
                break;
                case MSG_START_PLAY:
                    ActStartPlay();
                break;
                case MSG_STOP_PLAY:
                    ActStopPlay();
                break;
                default:
                break;
                }
            }
        };
        synchronized (this) {
            notifyAll();
        }
        Looper.loop();
        }
    }
}

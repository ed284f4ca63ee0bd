/*
 * Runs the whole user interface of a push-to-talk client inside one activity. It switches between
 * a login layout and a main layout, a four-page ViewPager for groups, map, messages and settings,
 * according to the connection state read from the bound PocService. Messages posted to the handler
 * returned by handler() are routed by msg.what to one of the UI_* methods that initMethod collects
 * by reflection, and those call the Construct*, Update* and Notify* methods that change
 * Status_Current and the views. The map page draws user positions and tracks fetched through
 * AppAction as Google Maps markers whose icons are TextViews rendered to bitmaps and cached by
 * name. Messages are stored through DataBaseManager, and unread counts are kept in shared
 * preferences under message_* keys. Most methods dereference service, so they rely on
 * onServiceConnected having already run.
 */
package com.jaltatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.jaltatix.api.ActionCallbackListener;
import com.jaltatix.api.AppAction;
import com.jaltatix.common.Config;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.engine.MyBluetoothEngine;
import com.jaltatix.entity.Group;
import com.jaltatix.entity.MessageTag;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.entity.User;
import com.jaltatix.listener.MyDialogKeyListener;
import com.jaltatix.manager.SpeakWindowManager;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.AndyUtils;
import com.jaltatix.util.AppLog;
import com.jaltatix.util.CommonUtil;
import com.jaltatix.util.Const;
import com.jaltatix.util.CoordinateUtil;
import com.jaltatix.util.PreferenceHelper;
import com.jaltatix.util.TrafficStatsUtil;
import com.jaltatix.view.MyViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MainView extends FragmentActivity {

    /**
     * Page indexes into pageViewList. They hold only because initView adds the group, map, message
     * and setting views in exactly this order; reordering those add calls would send every tab
     * click and setCurrentItem call to the wrong page.
     */
    public static final int Page_Group = 0;// 群组
    public static final int Page_Map = 1;// 定位、追踪
    public static final int Page_Message = 2;// 消息
    public static final int Page_Setting = 3;// 设置

    /**
     * Modes passed to changeUserListShow and stored with service.setUserListShowType.
     * ConstructMainView replays the stored mode, so the list comes back in the same mode after a
     * new login.
     */
    public static final int ShowGroup = 1;// 显示组
    public static final int ShowUser = 2;// 显示当前组
    public static final int ShowBuddy = 3;// 显示好友

    /**
     * Milliseconds the SOS image must stay pressed, by touch or by the center or enter key, before
     * sosCallback runs. Releasing sooner removes the pending callback, so a short tap sends
     * nothing.
     */
    private static final int SOSTriggerTime = 1500;// SOS持续时间

    /**
     * How long each note added by showInfo stays on screen before its delayed removal.
     */
    private static final int InfoShowTime = 2000;
    /**
     * Shared throttle window in milliseconds. getTrack refuses a second request inside it, and
     * doubleClickExit exits only when the second back press falls inside it.
     */
    private static final int OperationInterval = 2000;
    /**
     * Minimum gap between two group entries from the user list, measured against
     * LastTime_enterGroup.
     */
    private static final int EnterGroupInterval = 2000;
    /**
     * Tells showPickTimeDialog and setTime whether the start or the end of the track window is
     * being edited.
     */
    private static final int Time_Start = 1;
    private static final int Time_End = 2;

    /**
     * Screen states. ConstructView switches on the value from service.GetCurrentState() using
     * these constants, so they must use the same numbering as that value.
     */
    private static final int Status_Login = 0;
    private static final int Status_Logining = 1;
    private static final int Status_Online = 2;
    private static final int Status_Logouting = 3;

    private String locationAddress = null;

    private SupportMapFragment MapFragment_google;
    /**
     * Screen state now shown. The initial -1 matches no state, so the first Construct* call always
     * gets past its early-return guard. Many update methods do nothing unless this equals
     * Status_Online.
     */
    private int Status_Current = -1;
    /**
     * Dispatch table for handleMessage_inner. Index i holds the i-th UI_* method added in
     * initMethod, so a msg.what value is a position in that list.
     */
    private Vector<Method> MethodArray = new Vector<Method>();
    private PocService service;
    /**
     * Guards bind and unbind. onStart, onRestart and onResume may all call doBindService, and
     * onPause, onStop and onDestroy may all call doUnbindService, so this flag keeps the activity
     * bound at most once and unbinds only while bound.
     */
    private boolean isBound = false;
    private PreferenceHelper preferenceHelper;

    private Point size;
    private DataBaseManager dataBaseManager;
    private PopupWindow PopupWindow_groupMenu;
    private ImageView ImageView_groupMenu;
    private TextView TextView_tmp;
    private TextView TextView_bluetoothPTTKey;
    private TextView TextView_bluetoothState;
    private RelativeLayout RelativeLayout_bluetoothState;
    private LinearLayout PopView_info;
    private PopupWindow PopWindow_info;
    private EditText EditText_message;
    private EditText EditText_detailMessage;
    private ListView detailMessageListView;
    private ListView messageListView;
    private ImageView imageView_messageNumber;
    /**
     * User id handed over by getUserTrack from a user-list button. When the map page is selected
     * and this is non-zero, getTrack is called; getTrack uses the id, selects it in Spinner_user
     * and resets the field to 0.
     */
    private long GetTrack_userId;
    private TextView TextView_name;
    private TextView TextView_account;
    private TextView tvCurrentAddress;
    private TextView TextView_title;
    private RelativeLayout RelativeLayout_title;
    /**
     * Track query window in epoch milliseconds. setTime keeps it between 0 and 12 hours wide and
     * shows it in TextView_begin and TextView_end.
     */
    private long Track_startTime;
    private long Track_endTime;
    private ToggleButton ToggleButton_showUserPosition;
    /**
     * When true, showUsersPosition_google draws every position it receives; when false, only
     * positions stamped within the last 30 minutes.
     */
    private Boolean showAllPosition = false;
    private TextView TextView_begin;
    private TextView TextView_end;
    private ListView ListView_userList;
    private CheckBox CheckBox_focusOnSpeaker;
    private View GroupMenu_line1, GroupMenu_line2, GroupMenu_line3;
    private Button Button_forceUserExit;
    private Button Button_pullUsersToGroup;
    private Button Button_inviteTmpGroup;
    private Button Button_disUsersJoin;
    private ImageButton Button_speak;
    private View viewCenter;
    private Button Button_login;
    private TextView TextView_version;
    private TextView TextView_versionUpdate;
    private EditText EditText_account;
    private EditText EditText_password;
    private UserListAdapter userListAdapter;
    private TextView TextView_loginInfo;
    /**
     * Times of the last group entry, position refresh and track request, used for throttling.
     * ConstructMainView zeroes them, so the first such action after logging in is never refused.
     */
    private long LastTime_enterGroup;
    private long LastTime_showUserPosition;
    private long LastTime_showGetTrack;

    private SeekBar SeekBar_loudnessEnhance;
    private SeekBar SeekBar_volumeControl;

    private MainPagerAdapter PagerAdapter_main;
    private MyViewPager ViewPager_main;
    private MainPageChangeListener mainPageChangeListener;
    private LinearLayout LinearLayout_groupMenu;
    private TextView TextView_tab1, TextView_tab2, TextView_tab3, TextView_tab4;// 标志
    private ImageView ImageView_tab1, ImageView_tab2, ImageView_tab3,
            ImageView_tab4;
    private ImageView ImageView_openSendMessage;
    private LinearLayout LinearLayout_tab1, LinearLayout_tab2,
            LinearLayout_tab4;
    private FrameLayout FrameLayout_tab3;

    private View View_Main;
    private View View_Login;
    /**
     * Pages in ViewPager order; MainPagerAdapter hands out these views directly.
     */
    private ArrayList<View> pageViewList = new ArrayList<View>();
    /**
     * Conversation summary rows for the message page. dataBaseManager.getSortMessages refills this
     * list in place and SortMessageListViewAdapter draws it.
     */
    private ArrayList<MyMessage> sortMessageList = new ArrayList<MyMessage>();

    private View View_sendMessage;
    private ImageButton Button_sendMessage;
    private PopupWindow Popup_sendMessage;

    private View detailMessageView;
    private PopupWindow Popup_detailMessage;
    private TextView TextView_detailMessageTitle;
    private TextView TextView_otherGroup;
    private TextView TextView_thisGroup;
    private TextView TextView_offLine;
    private TextView TextView_sos;
    private TextView TextView_speaking;

    private ImageButton Button_detailSendMessage;
    private View View_GoogleMap;
    private GoogleMap googleMap;
    private TextView TextView_clearSOSMark;// 清除SOS标志
    private LatLng LatLng_google;
    private Marker Marker_google_myPosition;
    /**
     * Markers of the track now drawn. clearTrack removes them from the map before a new track is
     * loaded or all positions are shown again.
     */
    private ArrayList<Marker> Marker_google_points = new ArrayList<Marker>();
    private Polyline Track_google;
    /**
     * Set once the first location fix has centred the map. Later fixes only move the own-position
     * marker and leave the camera alone.
     */
    private boolean HasSetCenter_google = false;
    private Spinner Spinner_mapMode;
    private boolean hasInitGoogleMap = false;
    private boolean FirstWindowFocusChanged = true;
    private AppAction appAction;
    /**
     * Markers of other users from the last position refresh. Each snippet holds the user id,
     * sometimes followed by ";sos" or ";speaker"; focusOn and cancelFocus read and rewrite that
     * suffix to track highlights.
     */
    private ArrayList<Marker> Marker_google_users = new ArrayList<Marker>();
    private ImageView ImageView_group_back;

    private Handler handler;
    private String locationTime;
    private Address address;
    private BitmapDescriptor BitmapDescriptor_google_start;
    private Spinner Spinner_user;
    private BitmapDescriptor BitmapDescriptor_google_point;
    private BitmapDescriptor BitmapDescriptor_google_end;
    private BitmapDescriptor BitmapDescriptor_google_myPosition;
    private Timer Timer_showUserPosition;
    private TrafficStatsUtil trafficStatsUtil;
    private Drawable Drawable_userHead;
    private Drawable Drawable_groupHead;
    private TextView TextView_downLink;
    private TextView TextView_upLink;

    /**
     * Id of the user now talking, or 0 when nobody is. focusOn compares it with each marker's id
     * to choose the speaking icon.
     */
    private long speakerId;// 说话的人
    private MyAdapterViewSelectedListener myAdapterViewSelectedListener = new MyAdapterViewSelectedListener();
    private MyViewClickListener myViewClickListener = new MyViewClickListener();
    private MyCompondButtonCheckedChangeListener myCompondButtonCheckedChangeListener = new MyCompondButtonCheckedChangeListener();
    /**
     * Marker icons keyed by user name plus a suffix: "_1", "_2" or "_3" for status, "_sos" or
     * "_speaking". Each label bitmap is rendered from a TextView only once. Two users with the
     * same name share an entry.
     */
    private HashMap<String, BitmapDescriptor> HashMap_google_bitmapDescriptor = new HashMap<String, BitmapDescriptor>();
    private PopupWindow.OnDismissListener myPopupWindowDismissListener = new MyPopupWindowDismissListener();
    private MyTouchListener myTouchListener = new MyTouchListener();
    private MyItemLongClickListener myItemLongClickListener = new MyItemLongClickListener();
    private TrafficStatsUtil.CalculateSpeedCallBack calculateSpeedCallBack = new MyCalculateSpeedCallBack();
    private MyDialogKeyListener myDialogKeyListener = new MyDialogKeyListener();
    private Switch Switch_autoStartUI;
    private Switch Switch_autoLogin;
    private Switch Switch_voiceBroadcast;
    private Switch Switch_unLock;
    private Switch Switch_showNetworkSpeed;
    private Switch Switch_saveAudio;
    private Switch Switch_autoConnectBluetoothBLE;
    private Switch Switch_speechPrompting;
    private Switch SwitchPTTDisplay;
    private Switch SwitchBigPTT;
    private Switch SwitchPowerSave;
    private Switch Switch_displayPTTDesktop;
    private Switch Switch_displaySOS;
    private Switch SwitchPttStartAlert;
    private Switch SwitchPttEndAlert;
    private Switch SwitchBusyAlert;
    private Switch Switch8KCoding;
    private Switch Switch_displayFlotWindow;
    private SOSCallback sosCallback = new SOSCallback();
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();
    private DeviceListAdapter bluetoothDeviceListAdapter;
    private MySeekBarChangeListener mySeekBarChangeListener = new MySeekBarChangeListener();
    /**
     * Set by the exit button of the logout dialog. After logout, when the login screen is built,
     * ConstructLoginView sees the flag and closes the app instead of leaving the form on screen.
     */
    private boolean exitAPP = false;
    /**
     * Format of stored message times and of position times after CommonUtil.transTime.
     * getMessageTime, both message adapters and the 30-minute position filter parse with it, so a
     * time stored in another format fails to parse and falls back to the current time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private SimpleDateFormat trackTateFormat = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");
    private SimpleDateFormat detailMessageTimeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat detailMessageDayFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private SimpleDateFormat sortMessageTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    /**
     * Messages of the open conversation. The DataBaseManager getters refill this list in place and
     * DetailMessageListViewAdapter draws it.
     */
    private ArrayList<MyMessage> detailMessageList = new ArrayList<MyMessage>();
    private BaseAdapter detailMessageListViewAdapter;
    private BaseAdapter messageListViewAdapter;
    private Drawable Drawable_voiceLeft;
    private Drawable Drawable_voiceRight;
    private int dp10;
    private int dp25;
    private int dp35;
    private long exitTime;
    private int dp20;
    private int dp40;
    private MyBluetoothEngine myBluetoothEngine;
    private CircleImageView ivUserProfile;
    private AlertDialog AlertDialog_searchBlueTooth;
    private View Dialog_searchBluetoothDevice;
    private ListView ListView_bluetoothDevice;
    private SpeakButtonTounchHandler speakButtonTounchHandler;
    private int dp30;
    private RelativeLayout RelativeLayout_mapContent;
    private View View_mapMark;
    private ImageView ImageView_left;
    private ImageView ImageView_right;
    private ImageView ImageView_up;
    private ImageView ImageView_down;
    /**
     * Summary row of the conversation open in Popup_detailMessage, or null when none is open; the
     * popup's dismiss listener resets it. sendMessage, clearMessage, NotifyMsg and NotifyData all
     * branch on it.
     */
    private MyMessage linkMessage;
    private View View_Map;
    private View View_Group;
    private View View_Message;
    private View View_Setting;
    /**
     * Stays true until UpdateUserList has restored the monitored groups from preferences with a
     * non-empty group list, so the restore runs once per activity instance.
     */
    Boolean isFirst = true;
    /**
     * Connects the activity to PocService. On connect it registers this activity with the service,
     * takes the Bluetooth engine and calls HasWindowFocusAndService, which goes ahead only if the
     * window also has focus. On disconnect it unregisters and clears the reference. Most methods
     * here call service without a null check.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            service = ((PocService.PocBinder) binder).getService();
            service.setMainView(MainView.this);
            myBluetoothEngine = service.getBluetoothEngine();
            HasWindowFocusAndService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service.setMainView(null);
            service = null;
        }
    };
    private ImageView ImageView_sos;


    /**
     * Creates the handler first because initData passes it to TrafficStatsUtil. Then it fills the
     * reflection table, loads resources and builds every view, and only after that starts
     * PocService. Binding happens later in onStart, so service is still null during this path and
     * nothing reached from here may use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Messages are handled on the looper of the thread that runs onCreate, which is the main
        // thread, so every UI_* method runs on the UI thread and may touch views.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MainView.this.handleMessage_inner(msg);
            }
        };
        preferenceHelper = new PreferenceHelper(this);
        initMethod();
        initData();
        initView();

        Intent intent = new Intent(MainView.this, PocService.class);
        startService(intent);
    }

    /**
     * Caches the singletons, dimension sizes in pixels and sized drawables, measures the screen
     * and initializes the Maps SDK. It must run before initView, which uses dp30 and the other
     * sizes set here.
     */
    public void initData() {
        appAction = AppAction.getInstance(MainView.this);
        dataBaseManager = DataBaseManager.getInstance(MainView.this);
        dp10 = getResources().getDimensionPixelOffset(R.dimen.dp10);
        dp20 = getResources().getDimensionPixelOffset(R.dimen.dp20);
        dp25 = getResources().getDimensionPixelOffset(R.dimen.dp25);
        dp35 = getResources().getDimensionPixelOffset(R.dimen.dp35);
        dp30 = getResources().getDimensionPixelOffset(R.dimen.dp30);
        dp40 = getResources().getDimensionPixelOffset(R.dimen.dp40);
        Drawable_userHead = getResources().getDrawable(R.drawable.userhead);
        // A compound drawable is drawn within its bounds, so each icon gets an explicit square
        // size here; without setBounds, setCompoundDrawables would draw nothing.
        Drawable_userHead.setBounds(0, 0, dp25, dp25);
        Drawable_groupHead = getResources().getDrawable(R.drawable.grouphead);
        Drawable_groupHead.setBounds(0, 0, dp25, dp25);

        Drawable_voiceLeft = getResources().getDrawable(R.drawable.voice_left);
        Drawable_voiceLeft.setBounds(0, 0, dp20, dp20);
        Drawable_voiceRight = getResources()
                .getDrawable(R.drawable.voice_right);
        Drawable_voiceRight.setBounds(0, 0, dp20, dp20);
        // The callback writes downlink and uplink speeds into the settings page labels. Measuring
        // starts and stops with the ShowNetworkSpeed switch, and onDestroy stops it.
        trafficStatsUtil = new TrafficStatsUtil(handler,
                calculateSpeedCallBack);

        // 获取屏幕的宽高
        Display display = getWindowManager().getDefaultDisplay();
        // Full display size in pixels. mapUp, mapDown, mapLeft and mapRight scroll the map by half
        // of it.
        size = new Point();
        display.getSize(size);

        // A failure is only logged, and startup goes on.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            Log.e("MapsInitializer", e.getMessage());
        }
        // Builds the label views whose rendered bitmaps become marker icons. It needs dp20 and
        // dp40, which are set above.
        initMapTextView();


    }


    /**
     * Inflates the login view, the main view with its four pages and all popups once, wires every
     * listener and copies saved settings into the controls. Each switch gets its listener before
     * setChecked, so when the saved value differs from the layout's starting state the listener
     * runs once and its side effects happen at startup; for example, a saved ShowNetworkSpeed of
     * true can start the speed meter here.
     */
    @SuppressLint("InflateParams")
    public void initView() {

        // A PopupWindow without a background drawable does not close on outside touches on older
        // platform versions, so every popup below gets this one transparent background.
        ColorDrawable backColorDrawable = new ColorDrawable(Color.TRANSPARENT);
        View_Login = getLayoutInflater().inflate(R.layout.login_ptt_activity_new, null);
        Button_login = (Button) View_Login.findViewById(R.id.LoginBtn);

        EditText_account = (EditText) View_Login
                .findViewById(R.id.EditText_account);
        EditText_password = (EditText) View_Login
                .findViewById(R.id.EditText_password);


        TextView_loginInfo = (TextView) View_Login
                .findViewById(R.id.TextView_Info);

        // The watchers are attached before setEditTextValue, so restoring the saved account and
        // password also writes them back through the watchers when they are non-empty.
        EditText_account.addTextChangedListener(new AccountTextWatcher());
        EditText_password.addTextChangedListener(new PasswordTextWatcher());

        setEditTextValue();
        Button_login.setOnClickListener(new LoginClickEvent());

        // The main view and its pages are built once and reused. ConstructMainView and
        // ConstructLoginView only swap the content view, so lists, switches and popups keep their
        // state across logins.
        View_Main = getLayoutInflater().inflate(R.layout.main, null);
        ViewPager_main = (MyViewPager) View_Main
                .findViewById(R.id.ViewPager_main);
        View_Group = getLayoutInflater().inflate(R.layout.group, null);
        View_Message = getLayoutInflater().inflate(R.layout.message, null);
        View_Map = getLayoutInflater().inflate(R.layout.map, null);
        View_Setting = getLayoutInflater().inflate(R.layout.setting, null);

        TextView_tab1 = (TextView) View_Main.findViewById(R.id.TextView_tab1);
        TextView_tab2 = (TextView) View_Main.findViewById(R.id.TextView_tab2);
        TextView_tab3 = (TextView) View_Main.findViewById(R.id.TextView_tab3);
        TextView_tab4 = (TextView) View_Main.findViewById(R.id.TextView_tab4);//文字标识

        ImageView_tab1 = (ImageView) View_Main.findViewById(R.id.ImageView_tab1);
        ImageView_tab2 = (ImageView) View_Main.findViewById(R.id.ImageView_tab2);
        ImageView_tab3 = (ImageView) View_Main.findViewById(R.id.ImageView_tab3);
        ImageView_tab4 = (ImageView) View_Main.findViewById(R.id.ImageView_tab4);//图片标识


        LinearLayout_tab1 = (LinearLayout) View_Main.findViewById(R.id.LinearLayout_tab1);
        LinearLayout_tab2 = (LinearLayout) View_Main.findViewById(R.id.LinearLayout_tab2);
        FrameLayout_tab3 = (FrameLayout) View_Main.findViewById(R.id.FrameLayout_tab3);
        LinearLayout_tab4 = (LinearLayout) View_Main.findViewById(R.id.LinearLayout_tab4);


        imageView_messageNumber = (ImageView) View_Main.findViewById(R.id.ImageView_messageNum);//消息 数量
        Button_speak = (ImageButton) View_Main.findViewById(R.id.Button_SpkBtn);
        viewCenter = View_Main.findViewById(R.id.viewCenter);

        ImageView_sos = (ImageView) View_Main
                .findViewById(R.id.ImageView_sos);

        // Quick-send popup opened from a user-list row. openMessagePopup copies the row's
        // MessageTag to its send button.
        View_sendMessage = getLayoutInflater().inflate(R.layout.popup_sendmessage, null);
        Button_sendMessage = (ImageButton) View_sendMessage.findViewById(R.id.Button_sendMessage);
        EditText_message = (EditText) View_sendMessage.findViewById(R.id.EditText_message);

        // Focusable so the EditText inside can take keyboard input.
        Popup_sendMessage = new PopupWindow(View_sendMessage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Popup_sendMessage.setFocusable(true);
        Popup_sendMessage.setBackgroundDrawable(backColorDrawable);
        Popup_sendMessage.setOnDismissListener(myPopupWindowDismissListener);

        EditText_message.addTextChangedListener(new MessageTextWatcher());

        detailMessageView = getLayoutInflater().inflate(R.layout.popup_message, null);
        detailMessageListView = (ListView) detailMessageView.findViewById(R.id.ListView_messageList);
        TextView_detailMessageTitle = (TextView) detailMessageView.findViewById(R.id.TextView_title);
        EditText_detailMessage = (EditText) detailMessageView
                .findViewById(R.id.EditText_message);
        Button_detailSendMessage = (ImageButton) detailMessageView.findViewById(R.id.Button_sendMessage);
        // Full-screen focusable popup for one conversation. Its dismiss listener sets linkMessage
        // to null, which the send, clear and notify paths read as "no conversation open".
        Popup_detailMessage = new PopupWindow(detailMessageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        Popup_detailMessage.setBackgroundDrawable(backColorDrawable);
        Popup_detailMessage.setOnDismissListener(new MyMeessagePopupWindowDismissListener());

        detailMessageListViewAdapter = new DetailMessageListViewAdapter();
        detailMessageListView.setAdapter(detailMessageListViewAdapter);
        detailMessageListView.setOnItemClickListener(new DetailMessageListItemClickListener());

        EditText_detailMessage.addTextChangedListener(new DetailMessageTextWatcher());

        // The SOS image responds to touch and to key holds. Both listeners arm sosCallback on
        // press and remove it on release, so only a hold of SOSTriggerTime sends SOS.
        ImageView_sos.setOnTouchListener(myTouchListener);
        ImageView_sos.setOnKeyListener(new SOSClickListener());

        // The order must match Page_Group, Page_Map, Page_Message and Page_Setting.
        pageViewList.add(View_Group);
        pageViewList.add(View_Map);
        pageViewList.add(View_Message);
        pageViewList.add(View_Setting);

        PagerAdapter_main = new MainPagerAdapter();
        ViewPager_main.setAdapter(PagerAdapter_main);

        mainPageChangeListener = new MainPageChangeListener();
        ViewPager_main.addOnPageChangeListener(mainPageChangeListener);

        LinearLayout_tab1.setOnClickListener(myViewClickListener);
        LinearLayout_tab2.setOnClickListener(myViewClickListener);
        FrameLayout_tab3.setOnClickListener(myViewClickListener);
        LinearLayout_tab4.setOnClickListener(myViewClickListener);


        // Focusable so the center and enter keys reach SpeakButtonKeyListener. Touch and key
        // listeners each start talking on press and end it on release.
        Button_speak.setFocusable(true);
        speakButtonTounchHandler=new SpeakButtonTounchHandler();
        Button_speak.setOnTouchListener(speakButtonTounchHandler);
        Button_speak.setOnKeyListener(new SpeakButtonKeyListener());


        ListView_userList = (ListView) View_Group
                .findViewById(R.id.UserListView);
        ImageView_group_back = (ImageView) View_Group
                .findViewById(R.id.ImageView_backGroup);
        ImageView_groupMenu = (ImageView) View_Group
                .findViewById(R.id.ImageView_groupMenu);

        TextView_title = (TextView) View_Group
                .findViewById(R.id.TextView_title);
        RelativeLayout_title = (RelativeLayout) View_Group
                .findViewById(R.id.RelativeLayout_title);


        // One adapter serves both modes; it reads PocService.ShowGroupList to decide whether rows
        // are groups or users.
        userListAdapter = new UserListAdapter();
        ListView_userList.setAdapter(userListAdapter);

        ImageView_group_back.setFocusable(true);
        ImageView_group_back.setOnClickListener(new BackBtnClickListener());

        LinearLayout_groupMenu = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.popup_groupmenu, null);
        Button_pullUsersToGroup = (Button) LinearLayout_groupMenu
                .findViewById(R.id.Button_pullUserToGroup);
        Button_disUsersJoin = (Button) LinearLayout_groupMenu
                .findViewById(R.id.Button_froceUserOutGroup);
        GroupMenu_line1 = LinearLayout_groupMenu
                .findViewById(R.id.GroupMenu_line1);
        GroupMenu_line2 = LinearLayout_groupMenu
                .findViewById(R.id.GroupMenu_line2);
        Button_forceUserExit = (Button) LinearLayout_groupMenu
                .findViewById(R.id.Button_forceExit);
        GroupMenu_line3 = LinearLayout_groupMenu
                .findViewById(R.id.GroupMenu_line3);
        Button_inviteTmpGroup = (Button) LinearLayout_groupMenu
                .findViewById(R.id.Button_inviteTmpGroup);

        // Menu for actions on checked users. showGroupMenu shows or hides its buttons before each
        // opening.
        PopupWindow_groupMenu = new PopupWindow(LinearLayout_groupMenu,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PopupWindow_groupMenu.setFocusable(true);
        PopupWindow_groupMenu.setBackgroundDrawable(backColorDrawable);

        messageListView = (ListView) View_Message
                .findViewById(R.id.ListView_messageList);


        // Summary list on the message page. Tapping a row opens Popup_detailMessage for that
        // conversation.
        messageListViewAdapter = new SortMessageListViewAdapter();
        messageListView.setAdapter(messageListViewAdapter);
        messageListView.setOnItemClickListener(new MessageListItemClickListener());

        Switch_autoLogin = (Switch) View_Setting
                .findViewById(R.id.Switch_autoLogin);
        Switch_voiceBroadcast = (Switch) View_Setting
                .findViewById(R.id.Switch_voiceBroadcast);
        Switch_unLock = (Switch) View_Setting
                .findViewById(R.id.Switch_unLock);

        Switch_showNetworkSpeed = (Switch) View_Setting
                .findViewById(R.id.Switch_showNetworkSpeed);

        Switch_displayFlotWindow = (Switch) View_Setting
                .findViewById(R.id.Switch_displayFlotWindow);
        SwitchPttStartAlert = (Switch) View_Setting
                .findViewById(R.id.SwitchPttStartAlert);

        SwitchPttEndAlert = (Switch) View_Setting
                .findViewById(R.id.SwitchPttEndAlert);

        SwitchBusyAlert = (Switch) View_Setting
                .findViewById(R.id.SwitchBusyAlert);

        Switch8KCoding = (Switch) View_Setting.findViewById(R.id.Switch8KCoding);

        Switch_displayPTTDesktop = (Switch) View_Setting
                .findViewById(R.id.Switch_displayPTTDesktop);
        SwitchBigPTT = (Switch) View_Setting.findViewById(R.id.SwitchBigPTT);
        SwitchPTTDisplay = (Switch) View_Setting
                .findViewById(R.id.SwitchPTTDisplay);
        SwitchPowerSave = (Switch) View_Setting
                .findViewById(R.id.SwitchPowerSave);

        TextView_versionUpdate = (TextView) View_Setting
                .findViewById(R.id.TextView_versionUpdate);
        Switch_autoStartUI = (Switch) View_Setting
                .findViewById(R.id.Switch_autoStartUI);
        Switch_displaySOS = (Switch) View_Setting
                .findViewById(R.id.Switch_displaySOS);

        TextView_name = (TextView) View_Setting
                .findViewById(R.id.TextView_name);

        TextView_account = (TextView) View_Setting
                .findViewById(R.id.TextView_account);
        ivUserProfile = (CircleImageView) View_Setting
                .findViewById(R.id.ImageView_head);
        TextView_downLink = (TextView) View_Setting
                .findViewById(R.id.TextView_downLink);
        TextView_upLink = (TextView) View_Setting
                .findViewById(R.id.TextView_upLink);

        TextView_version = (TextView) View_Setting
                .findViewById(R.id.TextView_version);

        TextView_bluetoothState = (TextView) View_Setting
                .findViewById(R.id.TextView_bluetoothState);
        RelativeLayout_bluetoothState = (RelativeLayout) View_Setting
                .findViewById(R.id.RelativeLayout_bluetoothState);
        TextView_bluetoothPTTKey = (TextView) View_Setting
                .findViewById(R.id.TextView_bluetoothPTTButton);

        Switch_autoConnectBluetoothBLE = (Switch) View_Setting
                .findViewById(R.id.Switch_autoConnectBluetoothBLE);
        SeekBar_loudnessEnhance = (SeekBar) View_Setting
                .findViewById(R.id.SeekBar_loudnessEnhance);
        SeekBar_volumeControl = (SeekBar) View_Setting
                .findViewById(R.id.SeekBar_volumeControl);
        Switch_saveAudio = (Switch) View_Setting
                .findViewById(R.id.Switch_saveAudio);
        Switch_speechPrompting = (Switch) View_Setting
                .findViewById(R.id.Switch_speechPrompting);

        RelativeLayout_bluetoothState
                .setOnClickListener(new BluetoothStateClickEvent());
        RelativeLayout_bluetoothState
                .setOnLongClickListener(new BluetoothStateLongClickEvent());

        TextView_version.setText(getString(R.string.version)
                + " "
                + AndroidUtil.getVersionName(this));

        Switch_autoStartUI
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean autoStartUI = AndroidUtil.loadSharedPreferences(this,
                "AutoStartUI", true);
        Switch_autoStartUI.setChecked(autoStartUI);

        Switch_autoLogin
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean autoLogin = AndroidUtil.loadSharedPreferences(this, "AutoLogin",
                true);
        Switch_autoLogin.setChecked(autoLogin);

        Switch_voiceBroadcast
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean voiceBroadcast = AndroidUtil.loadSharedPreferences(this,
                "VoiceBroadcast", true);
        Switch_voiceBroadcast.setChecked(voiceBroadcast);

        Switch_unLock
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean unLock = AndroidUtil.loadSharedPreferences(this, "UnLock", false);
        Switch_unLock.setChecked(unLock);

        Switch_displaySOS
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean displaySOS = AndroidUtil.loadSharedPreferences(this, "DisplaySOS",
                false);
        Switch_displaySOS.setChecked(displaySOS);
        // setChecked(false) does not fire the listener when the switch is already unchecked, so
        // the SOS image is hidden explicitly when the setting is off.
        if (!displaySOS) {
            ImageView_sos.setVisibility(View.GONE);
        }

        Switch_showNetworkSpeed
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean showNetworkSpeed = AndroidUtil.loadSharedPreferences(this,
                "ShowNetworkSpeed", true);
        Switch_showNetworkSpeed.setChecked(showNetworkSpeed);

        Switch_displayFlotWindow
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean displayFlotWindow = AndroidUtil.loadSharedPreferences(this,
                "DisplayFlotWindow", true);
        Switch_displayFlotWindow.setChecked(displayFlotWindow);

        Switch_autoConnectBluetoothBLE
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean autoConnectBluetoothBLE = AndroidUtil.loadSharedPreferences(this,
                "AutoConnectBluetoothBLE", true);
        Switch_autoConnectBluetoothBLE.setChecked(autoConnectBluetoothBLE);

        Switch_saveAudio
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean saveAudio = AndroidUtil.loadSharedPreferences(this, "RecordAudio",
                false);
        Switch_saveAudio.setChecked(saveAudio);

        Switch_speechPrompting
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean speechPrompting = AndroidUtil.loadSharedPreferences(this,
                "SpeechPrompting", true);
        Switch_speechPrompting.setChecked(speechPrompting);

        SwitchBigPTT
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean bigPTT = AndroidUtil.loadSharedPreferences(this, "BigSizeCenter",
                true);
        SwitchBigPTT.setChecked(bigPTT);

        SwitchPTTDisplay
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean pttDisplay = AndroidUtil.loadSharedPreferences(this, "PTTShow",
                true);
        SwitchPTTDisplay.setChecked(pttDisplay);

        SwitchPowerSave
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean powerSave = AndroidUtil.loadSharedPreferences(this, "PowerSave", false);
        SwitchPowerSave.setChecked(powerSave);

        Switch_displayPTTDesktop
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean displayPTTDesktop = AndroidUtil.loadSharedPreferences(this,
                "DisplayPTTButtonDesktop", false);
        Switch_displayPTTDesktop.setChecked(displayPTTDesktop);

        SwitchPttStartAlert
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean pttStartAlert = AndroidUtil.loadSharedPreferences(this,
                "PttStartAlert", true);
        SwitchPttStartAlert.setChecked(pttStartAlert);

        SwitchPttEndAlert
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean pttEndAlert = AndroidUtil.loadSharedPreferences(this, "PttEndAlert",
                true);
        SwitchPttEndAlert.setChecked(pttEndAlert);

        SwitchBusyAlert
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean busyAlert = AndroidUtil.loadSharedPreferences(this, "BusyAlert", true);
        SwitchBusyAlert.setChecked(busyAlert);

        Switch8KCoding
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean ptt8KCoding = AndroidUtil.loadSharedPreferences(this, "Ptt8KCoding", false);
        Switch8KCoding.setChecked(ptt8KCoding);

        // The saved loudness boost is restored before its listener is attached, so restoring it
        // does not write it again.
        Integer loudnessEnhance = AndroidUtil.loadSharedPreferences(this,
                "LoudnessEnhance", 0);
        SeekBar_loudnessEnhance.setProgress(loudnessEnhance);
        SeekBar_loudnessEnhance.setOnSeekBarChangeListener(mySeekBarChangeListener);

        // The volume slider mirrors the music stream directly: its range is the stream's maximum
        // and its start the current level. onVolumeChange reads the level back into it.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar_volumeControl.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        SeekBar_volumeControl.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar_volumeControl.setOnSeekBarChangeListener(mySeekBarChangeListener);

        // Vertical container that stacks the notes added by showInfo. The popup is not focusable,
        // so it never takes input from the screen under it.
        PopView_info = new LinearLayout(this);
        PopView_info.setOrientation(LinearLayout.VERTICAL);
        PopWindow_info = new PopupWindow(PopView_info, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        ToggleButton_showUserPosition = (ToggleButton) View_Map
                .findViewById(R.id.ToggleButton_show);
        Spinner_user = (Spinner) View_Map.findViewById(R.id.Spinner_user);

        TextView_begin = (TextView) View_Map.findViewById(R.id.TextView_begin);
        TextView_end = (TextView) View_Map.findViewById(R.id.TextView_end);

        tvCurrentAddress = (TextView) View_Map.findViewById(R.id.tvCurrentAddress);

        CheckBox_focusOnSpeaker = (CheckBox) View_Map
                .findViewById(R.id.CheckBox_focusOnSpeaker);
        RelativeLayout_mapContent = (RelativeLayout) View_Map
                .findViewById(R.id.RelativeLayout_mapContent);
        Spinner_mapMode = (Spinner) View_Map.findViewById(R.id.Spinner_mapMode);
        TextView_clearSOSMark = (TextView) View_Map
                .findViewById(R.id.TextView_clearSOS);

        ImageView_up = (ImageView) View_Map.findViewById(R.id.ImageView_up);
        ImageView_down = (ImageView) View_Map.findViewById(R.id.ImageView_down);
        ImageView_left = (ImageView) View_Map.findViewById(R.id.ImageView_left);
        ImageView_right = (ImageView) View_Map
                .findViewById(R.id.ImageView_right);

        // The four arrow buttons that scroll the map by half a screen are made visible only for
        // VersionType 25; otherwise they keep the visibility set in the layout.
        if (Config.VersionType == 25) {
            ImageView_up.setVisibility(View.VISIBLE);
            ImageView_down.setVisibility(View.VISIBLE);
            ImageView_left.setVisibility(View.VISIBLE);
            ImageView_right.setVisibility(View.VISIBLE);
        }

        ToggleButton_showUserPosition
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        CheckBox_focusOnSpeaker
                .setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean focusOnSpeaker = AndroidUtil.loadSharedPreferences(this,
                "FocusOnSpeaker", false);
        CheckBox_focusOnSpeaker.setChecked(focusOnSpeaker);

        Drawable dClean = getResources().getDrawable(R.drawable.clean);
        dClean.setBounds(0, 0, dp30, dp30);
        TextView_clearSOSMark.setCompoundDrawables(null, dClean, null, null);

        // The entries of R.array.mapMode must follow the order that MyAdapterViewSelectedListener
        // expects: 0 normal, 1 hybrid, 2 normal with traffic.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_switch, getResources().getStringArray(R.array.mapMode));
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner_mapMode.setAdapter(spinnerAdapter);
        Spinner_mapMode.setOnItemSelectedListener(myAdapterViewSelectedListener);

        Dialog_searchBluetoothDevice = getLayoutInflater().inflate(
                R.layout.dialog_searchdevice, null);
        ListView_bluetoothDevice = (ListView) Dialog_searchBluetoothDevice
                .findViewById(R.id.ListView_blueToothDevice);
        ListView_bluetoothDevice
                .setOnItemClickListener(new DeviceListItemClickListener());
        ListView_bluetoothDevice.setFocusable(true);
        ListView_bluetoothDevice.setFocusableInTouchMode(true);
        bluetoothDeviceListAdapter = new DeviceListAdapter();
        ListView_bluetoothDevice.setAdapter(bluetoothDeviceListAdapter);

        // An empty header and footer are added around the device list. They shift click positions
        // by one, but DeviceListItemClickListener reads the device from the row's tag rather than
        // from the position.
        ListView_bluetoothDevice.addHeaderView(new View(this));
        ListView_bluetoothDevice.addFooterView(new View(this));

        // Off-screen TextView used only to measure the widest user name for the user spinner's
        // drop-down width in updateSpinnerUser.
        TextView_tmp = (TextView) getLayoutInflater().inflate(R.layout.note,
                null).findViewById(R.id.textNote);
        TextView_tmp.setPadding(0, 0, 0, 0);

        // Applies the saved PTT button visibility and size to Button_speak.
        updateCenterButtonView();
        updateCenterButtonSize();
    }
//登录界面填入保存的账号密码
    public void setEditTextValue() {
        // Fills the login form from preferences. A missing key yields null, which leaves the field
        // empty.
        String account = AndroidUtil.loadSharedPreferences(this, "Account", null);
        EditText_account.setText(account);

        String password = AndroidUtil.loadSharedPreferences(this, "Password", null);
        EditText_password.setText(password);
    }

    /**
     * Prepares one label view for each marker kind: in group, offline, other group, speaking and
     * SOS, each with its icon above the text. focusOn, cancelFocus and showUsersPosition_google
     * put a user's name on one of these and render it to a bitmap, so they act as shared templates
     * and never appear on screen. The SOS icon is drawn at dp40, twice the size of the others.
     */
    public void initMapTextView() {
        View_mapMark = getLayoutInflater().inflate(R.layout.map_mark, null);


        TextView_thisGroup = (TextView) View_mapMark
                .findViewById(R.id.TextView_online);
        Drawable onlineInGroup = getResources().getDrawable(
                R.drawable.online_in_group);
        onlineInGroup.setBounds(0, 0, dp20, dp20);
        TextView_thisGroup.setCompoundDrawables(null, onlineInGroup, null, null);

        TextView_offLine = (TextView) View_mapMark
                .findViewById(R.id.TextView_offline);
        Drawable offlineInGroup = getResources().getDrawable(
                R.drawable.user_in_group);
        offlineInGroup.setBounds(0, 0, dp20, dp20);
        TextView_offLine.setCompoundDrawables(null, offlineInGroup, null, null);

        TextView_otherGroup = (TextView) View_mapMark
                .findViewById(R.id.TextView_othergroup);
        Drawable onlineNoGroup = getResources().getDrawable(
                R.drawable.online);
        onlineNoGroup.setBounds(0, 0, dp20, dp20);
        TextView_otherGroup.setCompoundDrawables(null, onlineNoGroup, null,
                null);

        TextView_speaking = (TextView) View_mapMark
                .findViewById(R.id.TextView_speaking);
        Drawable speaking = getResources().getDrawable(
                R.drawable.status_speaking);
        speaking.setBounds(0, 0, dp20, dp20);
        TextView_speaking.setCompoundDrawables(null, speaking, null, null);

        TextView_sos = (TextView) View_mapMark.findViewById(R.id.TextView_sos);
        Drawable sos = getResources().getDrawable(R.drawable.status_sos);
        sos.setBounds(0, 0, dp40, dp40);
        TextView_sos.setCompoundDrawables(null, sos, null, null);
    }


    /**
     * Builds the scaled marker icons: dp10 for track points, dp20 for track start, track end and
     * own position. BitmapDescriptorFactory needs Google Play services, so when they are missing
     * the method returns early and the icons stay null.
     */
    public void initBitmapDescriptor_google() { // 初始化用于显示的图片

        if (!GooglePlayServicesAvailable(false)) {
            return;
        }

        BitmapDescriptor_google_point = BitmapDescriptorFactory
                .fromBitmap(AndroidUtil.zoomBitmap(BitmapFactory.decodeResource(
                                getResources(), R.drawable.startpoint), dp10,
                        dp10));
        BitmapDescriptor_google_start = BitmapDescriptorFactory
                .fromBitmap(AndroidUtil.zoomBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.start), dp20, dp20));
        BitmapDescriptor_google_end = BitmapDescriptorFactory
                .fromBitmap(AndroidUtil.zoomBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.end), dp20, dp20));

        BitmapDescriptor_google_myPosition = BitmapDescriptorFactory
                .fromBitmap(AndroidUtil.zoomBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.position), dp20, dp20));
    }

    /**
     * Binds on every start, since onPause and onStop unbind.
     */
    @Override
    public void onStart() {
        Log.i("poc", "MainView.onStart()");
        super.onStart();
        doBindService();
        // While this activity is in front, the hardware volume keys adjust the music stream, the
        // same stream the settings volume slider controls.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onRestart() {
        Log.i("poc", "MainView.onRestart()");
        super.onRestart();

        doBindService();
    }

    /**
     * Binds again, resumes the map fragment and removes the floating talk window that onPause may
     * have shown, since the full interface is in front again.
     */
    @Override
    protected void onResume() {
        Log.i("poc", "MainView.onResume()");
        super.onResume();

        doBindService();
        if (MapFragment_google != null) {
            MapFragment_google.onResume();
        }
        SpeakWindowManager.removeSpeakWindow(this);
    }

    /**
     * Unbinds, pauses the map, leaves a floating talk window while online and ends any talk in
     * progress, so PTT does not stay keyed after the activity leaves the foreground. service keeps
     * its value after unbinding because onServiceDisconnected is not called for a normal unbind,
     * so the checks below still see it.
     */
    @Override
    protected void onPause() {
        Log.i("poc", "MainView.onPause()");
        doUnbindService();
        super.onPause();

        if (MapFragment_google != null) {
            MapFragment_google.onPause();
        }

        if (service != null && Status_Current == Status_Online) {
            SpeakWindowManager.showSpeakWindow(service);
        }

        OnEndPtt();
    }

    /**
     * Unbinds as well, in case the activity stops without onPause having unbound.
     */
    @Override
    protected void onStop() {
        Log.i("poc", "MainView.onStop()");
        doUnbindService();
        super.onStop();
    }

    /**
     * Unbinds, destroys the map fragment, stops the speed meter, cancels notification 1 and stops
     * the position timer. A failure while destroying the map is logged so the remaining cleanup
     * still runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        if (MapFragment_google != null) {
            try {
                MapFragment_google.onDestroy();
            } catch (Exception e) {
                Log.e("onDestroy", e.getMessage());
            }
        }

        trafficStatsUtil.stopCalculateSpeed();
        AndroidUtil.cancelNotification(this, 1);
        stopUserPositionTimer();
    }

    /**
     * Window focus is one of the two conditions for HasWindowFocusAndService; the bound service is
     * the other.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            HasWindowFocusAndService();
        }
    }

    /**
     * Sets up the screen only when the window has focus and the service is bound. Both the focus
     * callback and onServiceConnected call it, so whichever happens second does the work. On the
     * service's first run it shows the welcome screen for VersionType 19, or the screen for the
     * current state, and asks for permissions. That first-run flag lives in the service, so it
     * survives the activity being re-created.
     */
    public void HasWindowFocusAndService() {
        if (hasWindowFocus() && service != null) {
            int state = service.GetCurrentState();
            if (service.isFirstHasWindowFocusAndService() == true) {
                if (Config.VersionType == 19) {
                    showWelcomeView();
                } else {
                    ConstructView(state);
                }
                AndroidUtil.requestPermission(MainView.this);
                AndroidUtil.checkLocationPermission(MainView.this);
                AndroidUtil.checkRecordPermission(MainView.this);
                AndroidUtil.checkFloatPermission(MainView.this);
                AndroidUtil.requestIgnoringBatteryOptimizations(MainView.this);
                service.setFirstHasWindowFocusAndService(false);
            } else {
                ConstructView(state);
            }

            // Settings that need the service, and SOS alerts the service already holds, are
            // handled once per activity instance; FirstWindowFocusChanged blocks repeats on later
            // focus changes.
            if (FirstWindowFocusChanged == true) {
                initViewNeedService();
                // Each stored SOS message gets its own alert. SOSAlertCallBack stops the SOS
                // warning when an alert is answered.
                for (String message : service.getSOSMessageList()) {
                    AndroidUtil.alert(this, "SOS", message, getResources().getColor(R.color.danger), new SOSAlertCallBack());
                }
                FirstWindowFocusChanged = false;
            }
        }
    }

    /**
     * Shows whether a newer version was found; true selects the findNew text, false the isNew
     * text.
     */
    public void needUpdate(boolean State) {
        if (State == true) {
            TextView_versionUpdate.setText(getString(R.string.findNew));
        } else {
            TextView_versionUpdate.setText(getString(R.string.isNew));
        }
    }

    /**
     * State values not listed in the switch leave the screen unchanged.
     */
    private void ConstructView(int state) {
        Log.d("poc", "ConstructView:" + state);
        switch (state) {
            case Status_Login:
                ConstructLoginView(-1);
                break;
            case Status_Logining:
                ConstructLoginingView();
                break;
            case Status_Online:
                ConstructMainView();
                break;
            case Status_Logouting:
                ConstructLogoutingView();
                break;
        }
    }

    /**
     * error is an index into service.getPocStrings(). A negative or out-of-range value clears the
     * info line instead; for example, the -1 from ConstructView shows no message.
     */
    public void ConstructLoginView(int error) {
        // 显示登录界面
        Log.i("poc", "ConstructLoginView");

        if (Status_Current == Status_Login) {
            return;
        }
        Status_Current = Status_Login;

        // exitAPP was set by the exit button of the logout dialog. Once the logout has led back
        // here, the app is closed instead of showing the form.
        if (exitAPP) {
            exit();
        }

        setContentView(View_Login);
        // The login and main screens pass null to showSubView; the logining and logouting screens
        // pass a status string.
        service.showSubView(null, AndroidUtil.getFloatWindowWindowManager(this));

        if (error < 0 || error >= service.getPocStrings().length) {
            setLoginInfo(null);
        } else {
            setLoginInfo(service.getPocStrings()[error]);
        }
        // The popups belong to the main screen and are closed so none stays over the login form.
        dismissPopupWindow();
    }

    /**
     * Closes every popup that is showing; each is checked first so a hidden popup is left as it
     * is.
     */
    public void dismissPopupWindow() {
        if (Popup_sendMessage.isShowing()) {
            Popup_sendMessage.dismiss();
        }
        if (PopupWindow_groupMenu.isShowing()) {
            PopupWindow_groupMenu.dismiss();
        }
        if (PopWindow_info.isShowing()) {
            PopWindow_info.dismiss();
        }
        if (Popup_detailMessage.isShowing()) {
            Popup_detailMessage.dismiss();
        }
    }

    /**
     * Does not change the content view; only the floating status text changes, so the previous
     * screen stays visible while the login runs.
     */
    public void ConstructLoginingView() {
        // 显示登录中界面
        Log.i("poc", "ConstructLoginingView");

        if (Status_Current == Status_Logining) {
            return;
        }
        Status_Current = Status_Logining;
        service.showSubView(getString(R.string.loginingInfo),
                AndroidUtil.getFloatWindowWindowManager(this));
    }

    /**
     * The state is set before logout starts, so a second call during the logout returns early and
     * service.LogOut is not repeated. Stored login data is cleared first through preferenceHelper.
     */
    public void ConstructLogoutingView() {
        // 显示注销中界面
        Log.i("poc", "ConstructLogoutingView");

        if (Status_Current == Status_Logouting) {
            return;
        }
        Status_Current = Status_Logouting;
        preferenceHelper.logout(getApplicationContext());
        service.showSubView(getString(R.string.logouting),
                AndroidUtil.getFloatWindowWindowManager(this));
        service.LogOut();
        AndroidUtil.releaseCPU();
    }

    /**
     * Builds the main screen once per login. It resets the throttles and checked users, attaches
     * the map, loads message summaries and the unread badge, checks which account is stored, fills
     * the settings header, then opens the group page in the saved list mode and shows the
     * Bluetooth state.
     */
    public void ConstructMainView() {
        // 显示用户列表界面
        Log.i("poc", "ConstructUserListView");

        if (Status_Current == Status_Online) {
            return;
        }
        Status_Current = Status_Online;

        setContentView(View_Main);
        service.showSubView(null, AndroidUtil.getFloatWindowWindowManager(this));
        LastTime_enterGroup = 0;
        LastTime_showGetTrack = 0;
        LastTime_showUserPosition = 0;
        // Users checked in an earlier session are cleared, so menu actions start with no
        // selection.
        service.getCheckedUserIds().clear();

        setMap();
        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
        messageListViewAdapter.notifyDataSetChanged();

        if (MapFragment_google != null) {
            MapFragment_google.onResume();
        }

        // The overall unread count lives in preferences under "message_" plus the own id; any
        // positive value shows the badge on the message tab.
        int message_number = AndroidUtil.loadSharedPreferences(MainView.this,
                "message_" + service.GetId(), 0);// 消息数目
        if (message_number > 0) {//有数据
            imageView_messageNumber.setVisibility(View.VISIBLE);
        }
        String name = service.GetSelfName();
        // The stored PTT user id records which account preferenceHelper's data belongs to. With
        // nothing stored the current account is simply recorded; when it differs, the data is
        // cleared and the new account recorded. Example: stored "A", login as "B" clears the data
        // and stores "B".
        if (TextUtils.isEmpty(preferenceHelper.getPTTUserId())) {
            preferenceHelper.putPTTUserId(service.GetAccount());
        }
        if (!service.GetAccount().equals(preferenceHelper.getPTTUserId())) {
            preferenceHelper.clearData();
            preferenceHelper.putPTTUserId(service.GetAccount());
        }
        TextView_name.setText(name);

        TextView_account.setText(getString(R.string.account) + ": " + service.GetAccount());
        // Loads the profile picture from the URL kept by preferenceHelper, with user_profile as
        // the fallback image.
        new AQuery(MainView.this).id(ivUserProfile).image(preferenceHelper.getUserPicture(), true, true, 0, R.mipmap.user_profile);

        AndroidUtil.hideSoftInputFromWindow(MainView.this, getWindow()
                .getDecorView().getWindowToken());

        ViewPager_main.setCurrentItem(Page_Group);

        // Restores the list mode stored in the service, then brings the Bluetooth status text up
        // to date now that the state is online.
        changeUserListShow(service.getUserListShowType());
        onBlueToothStateChange();

    }

    /**
     * Runs on each entry to the main screen. initGoogleMap creates the map view only once; the
     * container is emptied first so the same view is re-added without having two parents. Any
     * failure is logged and the map area stays empty.
     */
    public void setMap() {
        RelativeLayout_mapContent.removeAllViews();

        try {
            initGoogleMap();
            RelativeLayout_mapContent.addView(View_GoogleMap);
        } catch (Exception e) {
            Log.e("initGoogleMap", e.getMessage());

        }
    }

    /**
     * Menu action: asks the service to force the checked users out, then closes the menu.
     */
    public void forceExit(View view) {
        // 强制组组员退出群组按钮的响应函数
        buttonTone();
        service.forceExitUser();
        PopupWindow_groupMenu.dismiss();
    }

    /**
     * Toggles monitoring for the group whose id is the button's tag, set in UserListAdapter. It
     * acts only while the group list is shown. The stored monitor flag is written by
     * UpdateMonitor, not here.
     */
    public void monitorGroup(View view) {
        // 监听按钮的响应函数
        buttonTone();
        if (PocService.ShowGroupList == true) {
            long GroupId = (Long) view.getTag();

            int GroupIdx = service.getGroupIdx(GroupId);
            if (service.GroupIsMonitor(GroupIdx) == 1) {
                service.RemoveMonitorGroup(GroupId);
            } else {
                service.AddMonitorGroup(GroupId);
            }
        }
    }

    /**
     * Flips the group's stored mute flag, announces and shows the change, then redraws the list so
     * the row's mute icon follows. The id comes from the button tag set in UserListAdapter.
     */
    public void muteGroup(View view) {
        // 静音按钮的响应函数
        buttonTone();
        if (PocService.ShowGroupList == true) {
            long GroupId = (Long) view.getTag();
            if (preferenceHelper.getGroupMuteData(GroupId) == true) {
                preferenceHelper.putGroupMuteData(GroupId, false);
                service.voiceBroadcast(getString(R.string.microphone_unmute) + ","
                        + service.GetGroupName(service.getGroupIdx(GroupId)), true);// 取消静音语音提醒
                AndroidUtil.showToast(this, getString(R.string.microphone_unmute)
                        + " " + service.GetGroupName(service.getGroupIdx(GroupId)));
            } else {
                preferenceHelper.putGroupMuteData(GroupId, true);
                service.voiceBroadcast(getString(R.string.microphone_mute) + ","
                        + service.GetGroupName(service.getGroupIdx(GroupId)), true);// 静音语音提醒
                AndroidUtil.showToast(this, getString(R.string.microphone_mute)
                        + " " + service.GetGroupName(service.getGroupIdx(GroupId)));
            }

            UpdateUserList();
        }
    }

    /**
     * Menu action: invites the checked users into a temporary group, then closes the menu.
     */
    public void inviteTmpGroup(View view) {
        // 邀请组员到临时群组的响应函数
        buttonTone();
        service.inviteTmpGroup();
        PopupWindow_groupMenu.dismiss();
    }

    /**
     * Menu action: pulls the checked users into the active group, then closes the menu.
     */
    public void pullUsersToGroup(View view) {
        // 拉组员到所在群组的响应函数
        buttonTone();
        service.pullUsersToGroup();
        PopupWindow_groupMenu.dismiss();
    }

    /**
     * Menu action: asks the service to drop the checked users from the group, then closes the
     * menu.
     */
    public void froceUserOutGroup(View view) {
        // 强制组员退出群组的响应函数
        buttonTone();
        service.disJoinUser();
        PopupWindow_groupMenu.dismiss();
    }

    /**
     * Shows info as a note in a centred popup; null or empty text closes the popup at once.
     */
    void showInfo(String info) // 显示信息
    {
        if (TextUtils.isEmpty(info)) {// 信息从有变无则上一条信息消失
            if (PopWindow_info.isShowing()) {
                PopWindow_info.dismiss();
            }
            return;
        }

        // Each call adds its own note view, so several notes can be visible at once, the newest at
        // the bottom.
        final View note = getLayoutInflater().inflate(R.layout.note, null);
        TextView TextView_note = (TextView) note.findViewById(R.id.textNote);
        TextView_note.setText(info);
        PopView_info.addView(note);

        try {
            PopWindow_info.showAtLocation(getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
            // Each delayed task removes the first child, not necessarily its own note. All notes
            // wait the same time, so the first child is always the oldest. Example: notes added at
            // 0 and 500 ms are removed at 2000 and 2500 ms, and the popup closes at 2500.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtil.removeFirstChild(PopView_info);

                    if (PopView_info.getChildCount() == 0) {
                        PopWindow_info.dismiss();
                    }

                }
            }, InfoShowTime);
        } catch (Exception exception) {
            Log.e("showInfo", exception.getMessage());
        }
    }

    /**
     * A null name means the talker stopped: the speaker highlight is removed. When someone other
     * than this user starts, their marker is highlighted. The floating window shows the name, or
     * null, in both cases.
     */
    void showTalker(int talkerid_int, String talkername) // 显示说话者
    {
        if (talkername == null)// 有人停止说话
        {
            speakerId = 0;
            cancelFocus("speaker");
        } else if (talkerid_int != service.GetId())// 有人开始说话
        {

            speakerId = talkerid_int;
            focusOn(true);
        }

        service.showSubView(talkername, AndroidUtil.getFloatWindowWindowManager(this));
    }

    /**
     * Restyles user markers for SOS senders and the current speaker; all other markers are skipped
     * and keep their status icon. setCenter asks to centre on each restyled marker, but for the
     * speaker it is replaced by the FocusOnSpeaker setting. The clear-SOS button is hidden first
     * and shown again only when an SOS marker is found.
     */
    public void focusOn(boolean setCenter) {
        TextView_clearSOSMark.setVisibility(View.GONE);
        Long id;
        BitmapDescriptor bitmapDescriptor;
        String key;
        for (Marker marker : Marker_google_users) {
            // The snippet may already carry ";sos" or ";speaker", so only the part before the
            // first ';' is read as the user id.
            id = Long.valueOf(marker.getSnippet().split(";")[0]);
            if (id == null) {
                continue;
            }
            User user = service.getUser(id);
            if (user == null) {
                continue;
            }
            TextView textView;
            // With no speaker the SOS check runs first; with a speaker, the speaker's own marker
            // gets the speaking icon even if that user also sent SOS, and other SOS senders still
            // get the SOS icon.
            if (speakerId == 0) {
                if (service.getSOSUserIds().contains(id)) {
                    key = "_sos";
                    textView = TextView_sos;
                    marker.setSnippet(id + ";sos");
                    TextView_clearSOSMark.setVisibility(View.VISIBLE);
                } else if (speakerId == id) {
                    key = "_speaking";
                    setCenter = AndroidUtil.loadSharedPreferences(MainView.this,
                            "FocusOnSpeaker", false);
                    textView = TextView_speaking;
                    marker.setSnippet(id + ";speaker");
                } else {
                    continue;
                }
            } else {
                if (speakerId == id) {
                    key = "_speaking";
                    setCenter = AndroidUtil.loadSharedPreferences(MainView.this,
                            "FocusOnSpeaker", false);
                    textView = TextView_speaking;
                    marker.setSnippet(id + ";speaker");
                } else if (service.getSOSUserIds().contains(id)) {
                    key = "_sos";
                    textView = TextView_sos;
                    marker.setSnippet(id + ";sos");
                    TextView_clearSOSMark.setVisibility(View.VISIBLE);
                } else {
                    continue;
                }
            }

            if (setCenter) {
                setCenter_google(marker.getPosition(), null);
            }

            // The cache key joins the name and the highlight suffix; a missing entry is rendered
            // from the shared template TextView and stored.
            key = user.getName() + key;
            bitmapDescriptor = HashMap_google_bitmapDescriptor.get(key);
            if (bitmapDescriptor == null) {
                textView.setText(user.getName());
                bitmapDescriptor = BitmapDescriptorFactory
                        .fromBitmap(AndroidUtil.convertViewToBitmap(textView));
                HashMap_google_bitmapDescriptor.put(key, bitmapDescriptor);
            }
            marker.setIcon(bitmapDescriptor);
        }
    }

    /**
     * Removes one highlight type, "sos" or "speaker", from the markers that carry it. The suffix
     * is dropped from the snippet, and the icon becomes the SOS icon if the user is still an SOS
     * sender, otherwise the status icon. Example: "12;speaker" for a user 12 with status 3 becomes
     * "12" with the in-group icon.
     */
    public void cancelFocus(String focusType) {
        String[] paramArray;
        Long id;
        User user;
        String key;
        TextView textView;
        BitmapDescriptor bitmapDescriptor;
        for (Marker marker : Marker_google_users) {
            paramArray = marker.getSnippet().split(";");

            // Markers whose snippet has no suffix carry no highlight and are left as they are.
            if (paramArray.length > 1) {
                String param1 = paramArray[0];
                String param2 = paramArray[1];
                if (param2.equals(focusType)) {
                    marker.setSnippet(param1);
                    id = Long.valueOf(param1);
                    user = service.getUser(id);
                    if (user != null) {
                        if (service.getSOSUserIds().contains(id)) {
                            key = user.getName() + "_sos";
                            textView = TextView_sos;
                        } else {
                            if (user.getStatus() == 3) {
                                key = user.getName() + "_3";
                                textView = TextView_thisGroup;
                            } else if (user.getStatus() == 2) {
                                key = user.getName() + "_2";
                                textView = TextView_otherGroup;
                            } else {
                                key = user.getName() + "_1";
                                textView = TextView_offLine;
                            }
                        }
                        bitmapDescriptor = HashMap_google_bitmapDescriptor
                                .get(key);
                        if (bitmapDescriptor == null) {
                            textView.setText(user.getName());
                            bitmapDescriptor = BitmapDescriptorFactory
                                    .fromBitmap(AndroidUtil
                                            .convertViewToBitmap(textView));
                            HashMap_google_bitmapDescriptor.put(key,
                                    bitmapDescriptor);
                        }
                        marker.setIcon(bitmapDescriptor);
                    }
                }
            }
        }
    }

    /**
     * Handles the custom PTT key, arrow steps for the settings seek bars, back navigation and one
     * device-specific SOS key. Returning true consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // PTT键
        int customPTTKey = AndroidUtil.loadSharedPreferences(MainView.this,
                "CustomPTTKeyCode", -1);
        // Key code chosen in customizePTTButton. The default -1 matches no real key code, so this
        // branch is skipped until a key is set. Auto-repeat down events call OnStartPtt again.
        if (keyCode == customPTTKey) {
            OnStartPtt();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left and right on a focused seek bar of the settings page step it by one. SeekBar
            // clamps to its range, so stepping below 0 or above the maximum changes nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (ViewPager_main.getCurrentItem() == Page_Setting) {// 当前界面在设置页面
                    View focusView = getCurrentFocus();
                    if (focusView != null) {
                        if (focusView.getId() == SeekBar_loudnessEnhance.getId()) {
                            SeekBar_loudnessEnhance
                                    .setProgress(SeekBar_loudnessEnhance
                                            .getProgress() - 1);
                            return true;
                        } else if (focusView.getId() == SeekBar_volumeControl
                                .getId()) {
                            SeekBar_volumeControl
                                    .setProgress(SeekBar_volumeControl
                                            .getProgress() - 1);
                            return true;
                        }
                    }
                }

            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (ViewPager_main.getCurrentItem() == Page_Setting) {// 当前界面在设置页面
                    View focusView = getCurrentFocus();
                    if (focusView != null) {
                        if (focusView.getId() == SeekBar_loudnessEnhance.getId()) {
                            SeekBar_loudnessEnhance
                                    .setProgress(SeekBar_loudnessEnhance
                                            .getProgress() + 1);
                            return true;
                        } else if (focusView.getId() == SeekBar_volumeControl
                                .getId()) {
                            SeekBar_volumeControl
                                    .setProgress(SeekBar_volumeControl
                                            .getProgress() + 1);
                            return true;
                        }
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While online, back never finishes the activity: on the group page it moves the task
            // to the background, returns from a temporary group or goes back to the group list; on
            // other pages it moves the task to the background.
            if (Status_Current == Status_Online) {
                if (ViewPager_main.getCurrentItem() == Page_Group) {// 当前界面在群组页面
                    if (PocService.ShowGroupList == true) {
                        if (hasWindowFocus()) {
                            moveTaskToBack(true);
                        }
                    } else {
                        if (service.HasTmpGroup()) {
                            service.inviteTmpGroup();
                        } else {
                            changeUserListShow(ShowGroup);
                        }
                    }
                    return false;
                } else {
                    moveTaskToBack(true);
                    return false;
                }
            } else {
                // Off the main screen, a back press while an EditText has focus in key-navigation
                // mode returns without counting toward exit. In touch mode, or with any other
                // focus, it counts as one press of the double-press exit.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    if (focusView instanceof EditText) {
                        if (focusView.isInTouchMode() == true) {

                        } else {
                            return false;
                        }
                    }
                }
                doubleClickExit();
            }
        } else if (keyCode == 229 && Config.VersionType == 7) {
            service.SendSOSData();
        }

        return false;
    }

    /**
     * Releasing the custom PTT key ends talking, the counterpart of onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int customPTTKey = AndroidUtil.loadSharedPreferences(MainView.this,
                "CustomPTTKeyCode", -1);
        if (keyCode == customPTTKey) {
            OnEndPtt();
            return true;
        }
        return false;
    }

    /**
     * Checks only that both fields are non-empty. The typed values are not passed to the service
     * here; the text watchers have already saved them to preferences.
     */
    public void OnLogin() {
        String account;
        String pwd;

        account = EditText_account.getText().toString();
        pwd = EditText_password.getText().toString();


        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
            service.OnLogin();
        } else {
            // With an empty field, the service string at index 44 is both spoken and shown on the
            // login screen.
            service.voiceBroadcast(service.getPocStrings()[44], false);
            setLoginInfo(service.getPocStrings()[44]);
        }
    }

    /**
     * Talking starts only when AndroidUtil.checkRecordPermission returns true.
     */
    public void OnStartPtt() {

        if (AndroidUtil.checkRecordPermission(this)) {
            service.OnStartPtt();
        }
    }

    /**
     * Checks for null because onPause calls this and may run before the service is bound.
     */
    public void OnEndPtt() {
        if (service != null) {
            service.OnEndPtt();
        }
    }

    /**
     * The argument is not used; the name is read again from the service, and only while online.
     */
    public void UpdateName(String name) {
        if (Status_Current == Status_Online) {
            TextView_name.setText(service.GetSelfName());
        }
    }

    /**
     * Chooses the list title: the buddy-list title when buddies are shown outside a temporary
     * group; the not-in-group text when the active id is the 0xFFFFFFFFL sentinel, which also
     * forces the group list; otherwise the active group's name. It then refreshes the list and, in
     * a temporary group, hides the group menu icon.
     */
    public void UpdateGroup() {
        if (Status_Current == Status_Online) {
            long GroupId = service.GetActiveGroupId();
            String GroupName = service.GetActiveGroupName();

            if (!service.HasTmpGroup() && PocService.ShowBuddyList) {
                // 显示朋友列表
                TextView_title.setText(R.string.buddyList);
            } else if (GroupId == 0xFFFFFFFFL) {
                service.setShowGroupList(true);
                TextView_title.setText(getString(R.string.notInGroup));

            } else {
                TextView_title.setText(GroupName);
            }
            UpdateUserList();

            if (service.HasTmpGroup()) {
                ImageView_groupMenu.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks the service to rebuild its group and user lists, redraws the list and the user spinner.
     * The first time the group list is non-empty it also restores monitored groups.
     */
    public void UpdateUserList() {
        if (Status_Current == Status_Online) {
            Log.i("poc", "UpdateUserList");
            service.updateGroupItemList();
            service.updateUserItemlList();

            // Each group marked as monitored in preferences is re-added to monitoring, one per
            // second, through the handler, so the UI thread never sleeps. Example: three monitored
            // groups are added at 0, 1000 and 2000 ms.
            if (isFirst) {
                Group item;
                long delay = 0;

                for (int idx = 0; idx < PocService.GroupItemlList.size(); ++idx) {
                    item = PocService.GroupItemlList.get(idx);
                    if (preferenceHelper.getGroupMonitorData(item
                            .getGroupId()) == true)// 有监听组
                    {
                        // one group a second, posted so that the UI thread does not sleep
                        final long groupId = item.getGroupId();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                service.AddMonitorGroup(groupId);
                            }
                        }, delay);
                        delay += 1000;
                    } else {// 无监听组
                        // Unmonitored groups get an explicit false stored, so every listed group
                        // has a flag.
                        preferenceHelper.putGroupMonitorData(item.getGroupId(), false);
                    }
                }
                // The flag is cleared only once the group list has entries, so a restore that met
                // an empty list is tried again on the next update.
                if (PocService.GroupItemlList.size() >= 1) {
                    isFirst = false;
                }
            }

            if (userListAdapter != null) {
                userListAdapter.notifyDataSetChanged();
                // In group mode the list jumps to the active group's row; in user mode to the top.
                if (PocService.ShowGroupList == true) {
                    int selectId = service.getActiveGroupIdx();
                    ListView_userList.setSelection(selectId);
                } else {
                    ListView_userList.setSelection(0);
                }
            }

            updateSpinnerUser();
        }
    }

    /**
     * Forwards to showTalker only while online; the talking flag is not used here.
     */
    public void SetTalker(int talkerid_int, String talkername, boolean talking) {
        if (Status_Current == Status_Online) {
            showTalker(talkerid_int, talkername);
        }
    }

    /**
     * infostr indexes service.getPocStrings(). Index 0 and out-of-range values close the info
     * popup instead; for example, 0 clears any note on screen.
     */
    public void SetInfo(int infostr) {
        if (Status_Current == Status_Online) {
            if (infostr > 0 && infostr < service.getPocStrings().length) {// 根据信息索引显示相应字符串
                showInfo(service.getPocStrings()[infostr]);
            } else {
                showInfo(null);
            }
        }
    }

    /**
     * Asks whether to leave the active group. OK leaves and shows the group list, the neutral
     * button logs out, and cancel does nothing.
     */
    public void OnLeaveGroup() {
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
            builder.setTitle(getString(R.string.leaveGroup));
            builder.setMessage(getString(R.string.sureLeaveGroup));
            builder.setIcon(R.drawable.question);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            service.LeaveGroup();
                            changeUserListShow(ShowGroup);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.setNeutralButton(R.string.logout,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConstructLogoutingView();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        }
    }

    /**
     * Same leave dialog as OnLeaveGroup, but without the logout choice; opened by long presses on
     * group rows.
     */
    public void OnLongClickGroup() {
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
            builder.setTitle(getString(R.string.leaveGroup));
            builder.setMessage(getString(R.string.sureLeaveGroup));
            builder.setIcon(R.drawable.question);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            service.LeaveGroup();
                            changeUserListShow(ShowGroup);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        }
    }

    /**
     * Logout dialog: logout starts the logout; exit also sets exitAPP, so the app closes once the
     * login screen is reached. Shown only while online.
     */
    public void OnLogout(View view) {
        // 注销按钮响应函数
        buttonTone();
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
            builder.setTitle(getString(R.string.exit));
            builder.setMessage(getString(R.string.sureOper));
            builder.setIcon(R.drawable.alert);
            builder.setPositiveButton(R.string.logout,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConstructLogoutingView();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setNeutralButton(R.string.exit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAPP = true;
                            ConstructLogoutingView();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            // The key listener is attached to this dialog alone; its handling lives in
            // MyDialogKeyListener.
            alertDialog.setOnKeyListener(myDialogKeyListener);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        }
    }

    /**
     * Sets LoginMode to 1 or 2 and stores the CountryIndex paired with it. Any stored mode other
     * than 1 is rewritten as 2. In mode 1 the service also gets a fixed server URL template.
     */
    public void initViewNeedService() {
        Integer loginMode = AndroidUtil.loadSharedPreferences(this, "LoginMode",
                1);
        if (loginMode == 1) {
            AndroidUtil.saveSharedPreferences(this, "LoginMode", 1);
            AndroidUtil.saveSharedPreferences(this, "CountryIndex", 34);
            service.SetUrl("http://ptt%d.pocserver.example:29999/");
        } else {
            AndroidUtil.saveSharedPreferences(this, "LoginMode", 2);
            AndroidUtil.saveSharedPreferences(this, "CountryIndex", 35);
            String url = AndroidUtil.loadSharedPreferences(this, "Ip", "203.0.113.10");
        }
    }

    /**
     * Shows the service's Bluetooth state on the settings page, updates the PTT key label with the
     * connected device name, and opens or closes the scan dialog. It does nothing off the main
     * screen.
     */
    public void onBlueToothStateChange() {
        if (Status_Current != Status_Online) {// 不在用户列表界面就不更新蓝牙界面
            return;
        }

        int bluetoothState = service.getCurrentBluetoothState();
        String stateString = "";
        // Maps the state code to a status text; state 2 and unlisted codes leave the line empty.
        // State 0 also switches an open scan dialog's button back to start scanning.
        if (bluetoothState == 0) {
            stateString = getString(R.string.NotLeScan);
            if (AlertDialog_searchBlueTooth != null
                    && AlertDialog_searchBlueTooth.isShowing()) {
                AlertDialog_searchBlueTooth.getButton(Dialog.BUTTON_POSITIVE)
                        .setText(getString(R.string.StartScan));
            }
        } else if (bluetoothState == 1) {
            stateString = getString(R.string.LeScaning);
        } else if (bluetoothState == 2) {
            stateString = "";
            // State 2 takes the engine's device list, so the scan dialog shows the latest results.
            bluetoothDevices = MyBluetoothEngine.getBluetoothDevices();
            bluetoothDeviceListAdapter.notifyDataSetChanged();
        } else if (bluetoothState == 4) {
            stateString = getString(R.string.BeginConnect);
        } else if (bluetoothState == 5) {
            stateString = getString(R.string.Connecting);
        } else if (bluetoothState == 6) {
            stateString = getString(R.string.Connected);
        } else if (bluetoothState == 7) {
            stateString = getString(R.string.BeginDisConnect);
        } else if (bluetoothState == 8) {
            stateString = getString(R.string.DisConnecting);
        } else if (bluetoothState == 3) {
            stateString = getString(R.string.DisConnected);
        } else if (bluetoothState == 9) {
            stateString = getString(R.string.DisCoverServiceing);
        } else if (bluetoothState == 10) {
            stateString = getString(R.string.NotDiscoverService);
        } else if (bluetoothState == 12) {
            stateString = getString(R.string.DiscoverServiceFailed);
        } else if (bluetoothState == 11) {
            stateString = getString(R.string.NoCharacteristic);
        } else if (bluetoothState == 13) {
            stateString = getString(R.string.ConnectSuccess);
        } else if (bluetoothState == 14) {
            stateString = getString(R.string.BluetoothDisabled);
        }

        TextView_bluetoothState.setText(stateString);

        // The engine may still be null before the service connects; the PTT key label then keeps
        // its last text.
        if (myBluetoothEngine != null) {
            BluetoothDevice device = myBluetoothEngine.getBluetoothDevice();
            if (device == null) {
                TextView_bluetoothPTTKey.setText(getString(
                        R.string.bluetoothPTTButton)
                );
            } else {
                TextView_bluetoothPTTKey.setText(getString(
                        R.string.bluetoothPTTButton)
                        + "("
                        + MyBluetoothEngine
                        .getBlueToothDeviceName(device) + ")");
            }
        }

        // States 1 and 2 open the scan dialog; any higher state closes it. Example: state 4 closes
        // an open dialog.
        if (bluetoothState == 1
                || bluetoothState == 2) {
            showSearchBluetoothDeviceDialog();
        }

        if (bluetoothState > 2
                && AlertDialog_searchBlueTooth != null
                && AlertDialog_searchBlueTooth.isShowing()) {
            AlertDialog_searchBlueTooth.dismiss();
        }
    }

    /**
     * Shows the welcome layout for 5 seconds; WelcomeTimeCount then builds the screen for the
     * service's current state.
     */
    public void showWelcomeView() {
        setContentView(getLayoutInflater().inflate(R.layout.welcome, null));
        WelcomeTimeCount welcomeTimeCount = new WelcomeTimeCount(5000, 1000);
        welcomeTimeCount.start();
    }

    /**
     * Binds only when not bound, so the several lifecycle callers make at most one binding.
     */
    void doBindService() {
        if (isBound == false) {
            Intent intent = new Intent(this, PocService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    /**
     * Unbinds only when bound; unbinding twice would throw an IllegalArgumentException.
     */
    void doUnbindService() {
        if (isBound == true) {
            unbindService(mConnection);
            isBound = false;
        }
    }

    /**
     * Returns the UI-thread handler; messages sent to it run through handleMessage_inner.
     */
    public Handler handler() {
        return handler;
    }

    /**
     * Runs the UI_* method at index msg.what by reflection, passing the whole Message. msg.what
     * must be a valid index into MethodArray. Exceptions thrown by the invoked method are printed
     * and swallowed, so a failed update leaves the screen as it was. Example: what 5 calls
     * UI_SetTalker.
     */
    public void handleMessage_inner(Message msg) {
        Method method = MethodArray.elementAt(msg.what);
        if (method == null) {
            return;
        }

        Log.i("poc", "handleMessage_inner" + msg.what + method.getName());

        try {
            method.invoke(this, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void UI_ShowUserListView(Message msg) {
        Log.i("poc", "UI_ShowUserListView:");
        ConstructMainView();
    }

    public void UI_ShowLogoutView(Message msg) {
        Log.i("poc", "UI_ShowLogoutView:");
        ConstructLogoutingView();
    }

    /**
     * arg1 is the index of the error string to show, or a negative value for none.
     */
    public void UI_ShowLoginView(Message msg) {
        Log.i("poc", "UI_ShowLoginView:");
        ConstructLoginView(msg.arg1);
    }

    public void UI_ShowLoginingView(Message msg) {
        Log.i("poc", "UI_ShowLoginingView:");
        ConstructLoginingView();
    }

    public void UI_UpdateUserList(Message msg) {
        Log.i("poc", "UI_UpdateUserList:");
        UpdateUserList();
    }

    /**
     * arg2 carries the talker id, obj the talker name (null when talk stopped), and a non-zero
     * arg1 means talking.
     */
    public void UI_SetTalker(Message msg) {
        Log.i("poc", "UI_SetTalker:");
        SetTalker(msg.arg2, (String) msg.obj, (msg.arg1 != 0));
    }

    /**
     * arg1 is an index into the service's string table.
     */
    public void UI_SetInfo(Message msg) {
        Log.i("poc", "UI_SetInfo:");
        SetInfo(msg.arg1);
    }

    public void UI_UpdateGroup(Message msg) {
        Log.i("poc", "UI_UpdateGroup:");
        UpdateGroup();
    }

    public void UI_UpdateName(Message msg) {
        Log.i("poc", "UI_UpdateName:");
        UpdateName((String) msg.obj);
    }

    /**
     * arg1 is the id of the group whose monitor state changed.
     */
    public void UI_UpdateMonitor(Message msg) {
        Log.i("poc", "UI_UpdateMonitor:");
        UpdateMonitor(msg.arg1);
    }

    /**
     * obj is the received MyMessage.
     */
    public void UI_NotifyMsg(Message msg) {
        Log.i("poc", "UI_NotifyMsg:");
        NotifyMsg((MyMessage) msg.obj);
    }

    public void UI_NotifyData(Message msg) {
        Log.i("poc", "UI_NotifyData:");
        NotifyData((MyMessage) msg.obj);
    }

    public void UI_TTSStop(Message msg) {
        Log.i("poc", "UI_TTSStop:");
        service.stopVoiceBroadcast();
    }

    /**
     * obj is the text to speak.
     */
    public void UI_TTSSpk(Message msg) {
        Log.i("poc", "UI_TTSSpk:");
        service.voiceBroadcast((String) msg.obj, false);
    }

    /**
     * Handles an incoming text message: it refreshes an open private conversation with this
     * sender, treats "sos" as an alert, otherwise bumps the unread counters, and always refreshes
     * the summary list.
     */
    public void NotifyMsg(MyMessage message) {
        long otherId = message.getOtherId();
        // A groupId of 0 marks a private conversation. It is reloaded only if it is open with this
        // sender, and the list follows new rows only when it was already scrolled to the bottom.
        if (linkMessage != null && linkMessage.getGroupId() == 0
                && linkMessage.getOtherId() == otherId) {
            dataBaseManager.getUserMessages(detailMessageList, service.GetId(), otherId);
            detailMessageListViewAdapter.notifyDataSetChanged();
            if (AndroidUtil.isListViewReachBottomEdge(detailMessageListView)) {
                detailMessageListView.setSelection(detailMessageList.size() - 1);
            }
        }

        // Text equal to "sos" in any case, after trimming spaces, is an alert rather than an
        // unread message: the map shows all positions, highlights and centres on markers, and
        // switches to the map page.
        if (message.getMessage().trim().toLowerCase().equals("sos")) {

            User user = service.getUser(otherId);
            if (user != null) {
                showAllPosition = true;
                showUsersPosition();
                focusOn(true);
                ViewPager_main.setCurrentItem(Page_Map);
            }

            AndroidUtil.alert(
                    this,
                    "SOS",
                    message.getOtherName() + " " + getString(R.string.sendSOSToYou),
                    getResources().getColor(R.color.danger),
                    new SOSAlertCallBack()
            );


        } else {
            // A per-conversation unread counter rises unless that conversation is open. Example:
            // group 7 not open with a stored count of 2 becomes 3.
            if (message.getGroupId() > 0) {
                if (linkMessage == null
                        || linkMessage.getGroupId() != message.getGroupId()) {
                    int group_number = AndroidUtil.loadSharedPreferences(this,
                            "message_group_" + message.getGroupId(), 0);// 群组消息数目
                    AndroidUtil.saveSharedPreferences(MainView.this, "message_group_" + message.getGroupId(), ++group_number);
                }
            } else {
                if (linkMessage == null
                        || linkMessage.getOtherId() != message.getOtherId()) {
                    int user_number = AndroidUtil.loadSharedPreferences(this,
                            "message_user_" + message.getOtherId(), 0);// 用户消息数目
                    AndroidUtil.saveSharedPreferences(MainView.this, "message_user_" + message.getOtherId(), ++user_number);
                }
            }

            // The overall badge count rises only when the message page is not showing; selecting
            // that page resets it.
            if (ViewPager_main.getCurrentItem() != Page_Message) {
                int message_number = AndroidUtil.loadSharedPreferences(this,
                        "message_" + service.GetId(), 0);
                AndroidUtil.saveSharedPreferences(MainView.this, "message_" + service.GetId(), ++message_number);
                imageView_messageNumber.setVisibility(View.VISIBLE);
            }
        }
        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
        messageListViewAdapter.notifyDataSetChanged();

    }


    /**
     * Refreshes an open group conversation when group data arrives for it, following to the bottom
     * only if already there. Unlike NotifyMsg, it leaves the unread counters untouched.
     */
    public void NotifyData(MyMessage message) {
        long groupId = message.getGroupId();
        if (linkMessage != null
                && linkMessage.getGroupId() != 0
                && linkMessage.getGroupId() == groupId) {
            dataBaseManager.getGroupMessages(detailMessageList, service.GetId(), groupId);
            detailMessageListViewAdapter.notifyDataSetChanged();
            if (AndroidUtil.isListViewReachBottomEdge(detailMessageListView)) {
                detailMessageListView.setSelection(detailMessageList.size() - 1);
            }
        }
        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
        messageListViewAdapter.notifyDataSetChanged();

    }

    /**
     * The add order defines the message codes: index 0 UI_ShowUserListView up to index 13
     * UI_TTSSpk. If getMethod throws, the catch logs it and the remaining entries are not added,
     * so their codes would fall outside the table.
     */
    private void initMethod() {
        try {
            Class[] paramArray = {Message.class};

            MethodArray.add(getClass().getMethod("UI_ShowUserListView", paramArray));
            MethodArray.add(getClass().getMethod("UI_ShowLogoutView", paramArray));
            MethodArray.add(getClass().getMethod("UI_ShowLoginView", paramArray));
            MethodArray.add(getClass().getMethod("UI_ShowLoginingView", paramArray));
            MethodArray.add(getClass().getMethod("UI_UpdateUserList", paramArray));
            MethodArray.add(getClass().getMethod("UI_SetTalker", paramArray));
            MethodArray.add(getClass().getMethod("UI_SetInfo", paramArray));
            MethodArray.add(getClass().getMethod("UI_UpdateGroup", paramArray));
            MethodArray.add(getClass().getMethod("UI_UpdateName", paramArray));
            MethodArray.add(getClass().getMethod("UI_UpdateMonitor", paramArray));
            MethodArray.add(getClass().getMethod("UI_NotifyMsg", paramArray));
            MethodArray.add(getClass().getMethod("UI_NotifyData", paramArray));
            MethodArray.add(getClass().getMethod("UI_TTSStop", paramArray));
            MethodArray.add(getClass().getMethod("UI_TTSSpk", paramArray));
        } catch (Exception e) {
            Log.i("poc", e.getMessage());
        }
    }


    /**
     * Refreshes user positions every GetLocationInterval milliseconds while the map page is
     * showing, starting at once. It requires privilege bit 0x1000, otherwise it shows a toast and
     * returns. Any earlier timer is cancelled first, so only one runs.
     */
    public void startUserPositionTimer() {
        if ((service.GetPrivilege() & 0x1000) == 0) {
            AndroidUtil.showToast(MainView.this, getString(R.string.noPrivilege));
            return;
        }

        if (Timer_showUserPosition != null) {
            Timer_showUserPosition.cancel();
        }

        Timer_showUserPosition = new Timer();
        Timer_showUserPosition.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // This check runs on the timer thread. The refresh
                                                // is posted to the UI handler because the map and
                                                // views may be touched only there. A tick is skipped
                                                // when a refresh happened less than one interval
                                                // ago; for example, a manual refresh 3 s before a 10
                                                // s tick leaves 3000 ms, not above 10000, so that
                                                // tick does nothing.
                                                if (ViewPager_main.getCurrentItem() == Page_Map) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (System.currentTimeMillis() - LastTime_showUserPosition > service.GetLocationInterval()) {
                                                                showUsersPosition();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }, 0, service.GetLocationInterval()
        );
    }

    /**
     * Cancels the timer and drops it, so a later start makes a new one.
     */
    public void stopUserPositionTimer() {
        if (Timer_showUserPosition != null) {
            Timer_showUserPosition.cancel();
            Timer_showUserPosition = null;
        }
    }

    /**
     * Stores and announces the new monitor state after the service changes it, then redraws the
     * list. Index 0 and below are ignored; row 0 of the group list is the friend-list entry. A
     * toast appears only when monitoring is switched on.
     */
    public void UpdateMonitor(int GroupId) {
        int GroupIdx = service.getGroupIdx(GroupId);

        if (GroupIdx > 0) {
            if (service.GroupIsMonitor(GroupIdx) == 1)// 需要监听
            {
                preferenceHelper.putGroupMonitorData(GroupId, true);
                service.voiceBroadcast(getString(R.string.monitorGroup) + ","
                        + service.GetGroupName(GroupIdx), true);
                AndroidUtil.showToast(this, getString(R.string.monitorGroup)
                        + " " + service.GetGroupName(GroupIdx));
            } else {
                preferenceHelper.putGroupMonitorData(GroupId, false);
                service.voiceBroadcast(getString(R.string.cancelMonitorGroup)
                        + "," + service.GetGroupName(GroupIdx), true);
            }

            UpdateUserList();
        }
    }

    /**
     * Loads the track of one user for the chosen time window. It requires privilege bit 0x1000 and
     * at least OperationInterval since the last request. The old track is cleared before the new
     * one is requested.
     */
    public void getTrack(View view) {
        if ((service.GetPrivilege() & 0x1000) == 0) {
            AndroidUtil.showToast(MainView.this, getString(R.string.noPrivilege));
            return;
        }

        if (System.currentTimeMillis()
                - LastTime_showGetTrack < OperationInterval) {
            AndroidUtil.showToast(this, getString(R.string.tooFrequentOperation));
            return;
        }
        buttonTone();

        clearTrack();
        long userId = 0;
        // A user handed over by getUserTrack wins over the spinner, is selected in it and is used
        // only once.
        if (GetTrack_userId > 0) {
            userId = GetTrack_userId;
            int index = service.getUserItemIdx(userId);
            Spinner_user.setSelection(index);
            GetTrack_userId = 0;
        } else {
            int selectId = Spinner_user.getSelectedItemPosition();
            if (selectId >= 0 && selectId < PocService.UserItemlList.size()) {
                userId = PocService.UserItemlList.get(selectId).getId();
            }
        }

        // LastTime_showGetTrack is stamped only when a user was found, so an empty selection does
        // not start the throttle.
        if (userId > 0) {
            if (GooglePlayServicesAvailable(true)) {
                getTrack_google(userId);
            }

            LastTime_showGetTrack = System.currentTimeMillis();
        }
    }

    /**
     * Requests the track between Track_startTime and Track_endTime, both converted with
     * CommonUtil.convertTimeZoneToMinus7, and draws one marker per point plus a polyline. Nothing
     * is requested until the map is ready.
     */
    public void getTrack_google(final long userId) {
        if (googleMap == null) {
            return;
        }

        String startTime = CommonUtil.convertTimeZoneToMinus7(Track_startTime);
        String endTime = CommonUtil.convertTimeZoneToMinus7(Track_endTime);
        appAction.GetTrack(userId, startTime, endTime,
                new ActionCallbackListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The result is ';'-separated records "lat,lon,time"; a result without ';'
                        // means there is no track. Records of 10 characters or fewer are skipped,
                        // and each time is converted with CommonUtil.transTime for the marker
                        // title.
                        if (result.contains(";")) {
                            ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
                            String[] positiones = result.split(";");
                            String[] param;
                            double latitude;
                            double longitude;
                            String time;
                            LatLng latLng;
                            MarkerOptions markerOptions;
                            Marker marker;
                            BitmapDescriptor bitmapDescriptor;

                            for (int i = 0; i < positiones.length; ++i) {
                                if (positiones[i].length() > 10) {

                                    param = positiones[i].split(",");
                                    latitude = Double.parseDouble(param[0]);
                                    longitude = Double.parseDouble(param[1]);
                                    time = CommonUtil.transTime(param[2], CommonUtil.ServerToLocal);
                                    latLng = new LatLng(latitude, longitude);
                                    latLngList.add(latLng);

                                    bitmapDescriptor = BitmapDescriptor_google_point;

                                    // Record 0 gets the end icon and centres the map; record
                                    // length-2 gets the start icon; every other kept record gets
                                    // the small point icon.
                                    if (i == 0) {// 终点
                                        bitmapDescriptor = BitmapDescriptor_google_end;
                                        setCenter_google(latLng, null);
                                    } else if (i == positiones.length - 2
                                            && i > 0) {// 起点
                                        bitmapDescriptor = BitmapDescriptor_google_start;
                                    }

                                    markerOptions = new MarkerOptions()
                                            .position(latLng).title(time)
                                            .icon(bitmapDescriptor);
                                    marker = googleMap.addMarker(markerOptions);
                                    Marker_google_points.add(marker);
                                }
                            }

                            // A line needs at least two points. It is drawn at zIndex 100 so it
                            // sits above map overlays with lower z.
                            if (latLngList.size() >= 2) {
                                PolylineOptions polylineOptions = new PolylineOptions()
                                        .width(10)
                                        .zIndex(100)
                                        .color(getResources().getColor(
                                                R.color.primary))
                                        .addAll(latLngList);
                                Track_google = googleMap
                                        .addPolyline(polylineOptions);
                            }
                        } else {
                            AndroidUtil.showToast(MainView.this, getString(R.string.noTrack));
                        }
                    }

                    @Override
                    public void onFailure(String errorEvent) {
                        AndroidUtil.showToast(MainView.this, errorEvent);
                    }
                });
    }

    /**
     * Removes all track markers and the line. It is called before every new track or position
     * refresh from the toggle.
     */
    public void clearTrack() {
        for (Marker marker : Marker_google_points) {
            marker.remove();
        }
        Marker_google_points.clear();

        if (Track_google != null) {
            Track_google.remove();
        }
    }

    /**
     * Runs once. Inflating R.layout.googlemap creates the fragment with id gmapView, so the
     * fragment can be found only after the inflate. The map arrives asynchronously in
     * MyGoogleMapReadyCallback, so googleMap stays null until then and every map method checks for
     * that.
     */
    public void initGoogleMap() throws Exception {// 初始化Google Map
        if (hasInitGoogleMap == false) {
            initBitmapDescriptor_google();
            try {
                View_GoogleMap = getLayoutInflater().inflate(R.layout.googlemap, null);
            } catch (Exception e) {
                throw e;
            }
            MapFragment_google = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmapView);
            MapFragment_google.getMapAsync(new MyGoogleMapReadyCallback());

            hasInitGoogleMap = true;
        }
    }

    /**
     * Rebuilds the user spinner from the service's names and sets the drop-down width to the
     * larger of the widest name and the spinner itself. Example: widest name 320 px, spinner 250
     * px gives 320. Before layout the spinner width is 0, so the measured text width is used.
     */
    public void updateSpinnerUser() {
        String[] users = service.getUserNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, users);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner_user.setAdapter(adapter);
        String maxLengthString = CommonUtil.getMaxLengthString(users);
        TextView_tmp.setText(maxLengthString);
        int[] widthArray = AndroidUtil.getMeasuredSize(TextView_tmp);
        Spinner_user.setDropDownWidth(widthArray[0] > Spinner_user
                .getWidth() ? widthArray[0] : Spinner_user.getWidth());// 下拉框宽度，大于或等于spinner宽度
    }

    /**
     * Creates the own-position marker on the first fix and moves it on later ones, with the fix
     * time as title. Each update also starts a reverse-geocode for the address line.
     */
    public void setMyLocationData_google() {
        if (LatLng_google != null && googleMap != null) {
            MarkerOptions markerOptions;
            if (Marker_google_myPosition == null) {
                markerOptions = new MarkerOptions()
                        .position(LatLng_google).title(locationTime)
                        .icon(BitmapDescriptor_google_myPosition);
                Marker_google_myPosition = googleMap.addMarker(markerOptions);

            } else {
                Marker_google_myPosition.setPosition(LatLng_google);
                Marker_google_myPosition.setTitle(locationTime);
            }
            getAddressFromLocation(LatLng_google, MainView.this);
        }
    }

    /**
     * Requires privilege bit 0x1000 and the online state. LastTime_showUserPosition is stamped
     * even when Play services are missing, so the timer throttle still works.
     */
    public void showUsersPosition() {
        if (Status_Current == Status_Online) {
            if ((service.GetPrivilege() & 0x1000) == 0) {
                AndroidUtil.showToast(MainView.this, getString(R.string.noPrivilege));
                return;
            }

            if (GooglePlayServicesAvailable(false)) {
                showUsersPosition_google();
            }

            LastTime_showUserPosition = System.currentTimeMillis();
        }
    }

    /**
     * Fetches all user positions and redraws the user markers. Each line has the form
     * "userId:lat,lon,time". Unknown users are skipped, as are positions older than 30 minutes
     * unless showAllPosition is set. A failure leaves the old markers in place.
     */
    public void showUsersPosition_google() {
        if (googleMap == null) {
            return;
        }
        appAction.getUsersPosition(service.GetId(), "0", new ActionCallbackListener<String>() {
            @Override
            public void onSuccess(String result) {
                // All previous user markers are removed first; highlights are rebuilt by the
                // focusOn call at the end.
                for (Marker marker : Marker_google_users) {
                    marker.remove();
                }
                Marker_google_users.clear();

                String[] positiones = result.split("\n");
                String[] params;
                String[] param;
                String userIdString;
                String latitude;
                String longitude;
                String timeString;
                User user;
                Calendar calendar;
                LatLng latLng;
                MarkerOptions markerOptions;
                BitmapDescriptor bitmapDescriptor;
                TextView textView;

                for (int i = 0; i < positiones.length; ++i) {
                    // Splitting with limit 2 keeps any later ':' inside the value part. Lines
                    // without ':', such as an empty last line, are skipped.
                    params = positiones[i].split(":", 2);
                    if (params.length < 2) {
                        continue;
                    }
                    userIdString = params[0];
                    param = params[1].split(",");
                    latitude = param[0];
                    longitude = param[1];
                    timeString = CommonUtil.transTime(param[2], CommonUtil.ServerToLocal);
                    user = service.getUser(Long.valueOf(userIdString.trim()));

                    if (user != null) {
                        calendar = new GregorianCalendar();
                        // If the time cannot be parsed, the calendar stays at the current time, so
                        // the position counts as recent and is drawn.
                        try {
                            calendar.setTime(dateFormat.parse(timeString));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // 默认只显示30分钟内的位置
                        if (showAllPosition == true || System.currentTimeMillis() - calendar.getTimeInMillis() <= 30 * 60 * 1000L) {
                            // Reached only for a recent position or with showAllPosition set.
                            // Example: a position 10 minutes old is always drawn; one 45 minutes
                            // old only with the toggle on.
                            latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                            String key = user.getName() + "_" + user.getStatus();
                            bitmapDescriptor = HashMap_google_bitmapDescriptor.get(key);

                            // The icon depends on status: 3 uses the in-group label, 2 the
                            // other-group label, anything else the offline label.
                            if (bitmapDescriptor == null) {
                                textView = TextView_offLine;

                                if (user.getStatus() == 3) {
                                    textView = TextView_thisGroup;
                                } else if (user.getStatus() == 2) {
                                    textView = TextView_otherGroup;
                                }

                                textView.setText(user.getName());
                                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(AndroidUtil
                                        .convertViewToBitmap(textView));
                                HashMap_google_bitmapDescriptor.put(key, bitmapDescriptor);
                            }
                            // The snippet is the plain user id, which focusOn and cancelFocus
                            // parse and extend with highlight suffixes.
                            markerOptions = new MarkerOptions()
                                    .position(latLng)
                                    .title(timeString)
                                    .snippet(String.valueOf(user.getId()))
                                    .icon(bitmapDescriptor);
                            Marker_google_users.add(googleMap
                                    .addMarker(markerOptions));
                        }
                    }
                }

                Log.i("showUsersPosition", "" + positiones.length);

                // Re-applies SOS and speaker highlights to the new markers without moving the
                // camera.
                focusOn(false);
            }

            @Override
            public void onFailure(String errorEvent) {

            }
        });
    }

    public void selectBegin(View view) {
        showPickTimeDialog(Time_Start);
    }

    public void selectEnd(View view) {
        showPickTimeDialog(Time_End);
    }

    /**
     * Opens date and time pickers preset to the current start or end of the track window; OK
     * passes the picked values to setTime, cancel changes nothing.
     */
    public void showPickTimeDialog(final int timeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        Calendar calendar = new GregorianCalendar();

        if (timeType == Time_Start) {
            calendar.setTimeInMillis(Track_startTime);
            builder.setTitle(getString(R.string.pickStartTime));
        } else {
            calendar.setTimeInMillis(Track_endTime);
            builder.setTitle(getString(R.string.pickEndTime));
        }
        builder.setIcon(R.drawable.time);

        View view = getLayoutInflater().inflate(R.layout.dialog_picktime, null);
        final DatePicker DatePicker_selecttime = (DatePicker) view
                .findViewById(R.id.DatePicker_selecttime);

        final TimePicker TimePicker_selecttime = (TimePicker) view
                .findViewById(R.id.TimePicker_selecttime);

        DatePicker_selecttime.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        TimePicker_selecttime.setCurrentHour(calendar
                .get(Calendar.HOUR_OF_DAY));
        TimePicker_selecttime.setCurrentMinute(calendar.get(Calendar.MINUTE));

        builder.setView(view);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTime(timeType, DatePicker_selecttime.getYear(),
                                DatePicker_selecttime.getMonth(),
                                DatePicker_selecttime.getDayOfMonth(),
                                TimePicker_selecttime.getCurrentHour(),
                                TimePicker_selecttime.getCurrentMinute()
                        );
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        AndroidUtil.setAlertDialogWindow(alertDialog);
        alertDialog.show();
        AndroidUtil.setAlertDialogButton(alertDialog);
    }

    /**
     * Sets one end of the track window and keeps the window between 0 and 12 hours long; when the
     * other end breaks that rule, it is moved to one hour from the edited end. monthOfYear is
     * 0-based, as DatePicker and Calendar use it.
     */
    public void setTime(int timeType, int year, int monthOfYear,
                        int dayOfMonth, int hour, int minute) {
        Calendar calendar = CommonUtil.getCalendar(year, monthOfYear,
                dayOfMonth, hour, minute, 0);
        String time = CommonUtil.getTimeString("yyyy-MM-dd HH:mm", calendar);
        long timeDiff;

        // Example: end 09:00 and a new start of 10:00 give a negative gap, so the end moves to
        // 11:00.
        if (timeType == Time_Start) {
            TextView_begin.setText(time);
            Track_startTime = calendar.getTimeInMillis();
            try {
                timeDiff = Track_endTime - Track_startTime;
                // 时间段无效或超过12小时则结束时间设为开始时间后1小时
                if (timeDiff <= 0 || timeDiff > 12 * 60 * 60 * 1000L) {
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    time = CommonUtil.getTimeString("yyyy-MM-dd HH:mm", calendar);
                    TextView_end.setText(time);
                    Track_endTime = calendar.getTimeInMillis();
                }
            } catch (Exception e) {

            }
        } else {
            // Example: start 08:00 and a new end of 23:30 give 15.5 hours, so the start moves to
            // 22:30.
            TextView_end.setText(time);
            Track_endTime = calendar.getTimeInMillis();
            try {
                timeDiff = Track_endTime - Track_startTime;
                // 时间段无效或超过12小时则开始时间设为结束时间前1小时
                if (timeDiff <= 0 || timeDiff > 12 * 60 * 60 * 1000L) {
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                    time = CommonUtil.getTimeString("yyyy-MM-dd HH:mm", calendar);
                    TextView_begin.setText(time);
                    Track_startTime = calendar.getTimeInMillis();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Stores the user id from the button tag and opens the map page, where onPageSelected sees the
     * id and loads that user's track.
     */
    public void getUserTrack(View view) {
        buttonTone();
        GetTrack_userId = (Long) view.getTag();
        ViewPager_main.setCurrentItem(Page_Map);
    }

    /**
     * Returns whether Google Play services can be used. With showError, the platform's error
     * dialog is shown when one exists for the result code.
     */
    public boolean GooglePlayServicesAvailable(boolean showError) {
        // 检查Google Play服务是否可用
        int isAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);
        if (isAvailable != ConnectionResult.SUCCESS) {
            if (showError) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                        isAvailable, this, 0);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Animates the camera to latLng; a null zoom keeps the current zoom. Calls before the map is
     * ready or without a position do nothing.
     */
    public void setCenter_google(LatLng latLng, Float zoom) {
        if (latLng == null || googleMap == null) {
            return;
        }

        try {
            CameraUpdate cameraUpdate;
            if (zoom == null) {
                cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,
                        zoom.floatValue());
            }

            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    /**
     * Scrolls the map by pixel offsets; positive dx moves the view right and positive dy moves it
     * down.
     */
    public void mapScrollBy(int dx, int dy) {
        if (googleMap == null) {
            return;
        }

        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(dx, dy);
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    /**
     * Zoom buttons step by one level; the built-in zoom controls are turned off in onMapReady.
     */
    public void mapZoomIn(View view) {
        if (googleMap == null) {
            return;
        }

        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    public void mapZoomOut(View view) {
        if (googleMap == null) {
            return;
        }

        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    /**
     * Asks for confirmation, then empties the service's SOS sender list, hides the clear button
     * and reverts every SOS marker.
     */
    public void showCancelSOSMarkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getString(R.string.cancelSOSMark));
        builder.setIcon(R.drawable.question);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        service.getSOSUserIds().clear();
                        TextView_clearSOSMark.setVisibility(View.GONE);
                        cancelFocus("sos");
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        AndroidUtil.setAlertDialogWindow(alertDialog);
        alertDialog.show();
        AndroidUtil.setAlertDialogButton(alertDialog);
    }

    /**
     * Plays the key tone only for VersionType 19.
     */
    public void buttonTone() {
        if (Config.VersionType == 19) {
            service.playVoice(PocEngine.Voice_Rongqia_Key);
        }
    }

    /**
     * With a conversation open, clears only that conversation, group or private, and reloads the
     * summaries; with none open, deletes every message stored for the own id. Shown only while
     * online.
     */
    public void clearMessage(View view) {
        buttonTone();
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
            builder.setTitle(getString(R.string.clear));
            builder.setMessage(getString(R.string.sureClear));
            builder.setIcon(R.drawable.question);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (linkMessage != null) {
                                if (linkMessage.getGroupId() > 0) {
                                    dataBaseManager.deleteGroupMessages(
                                            linkMessage.getGroupId(),
                                            linkMessage.getMyId());
                                } else {
                                    dataBaseManager.deleteUserMessages(
                                            linkMessage.getOtherId(),
                                            linkMessage.getMyId());
                                }
                                detailMessageList.clear();
                                detailMessageListViewAdapter.notifyDataSetChanged();

                                dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                                messageListViewAdapter.notifyDataSetChanged();
                            } else {
                                dataBaseManager.deleteMessages(service.GetId());
                                sortMessageList.clear();
                                messageListViewAdapter.notifyDataSetChanged();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        }
    }

    /**
     * The first press shows a hint and records the time; a second press within OperationInterval
     * exits. Example: presses at 0 and 1500 ms exit; presses at 0 and 2500 ms show the hint again.
     */
    public void doubleClickExit() {
        Log.i("poc", "OnExit()");

        if (System.currentTimeMillis() - exitTime > OperationInterval) {
            AndroidUtil.showToast(this, getResources().getString(R.string.pressAgain));
            exitTime = System.currentTimeMillis();
        } else {
            exit();
        }
    }

    /**
     * Stops PocService before finishing, so the app does not keep running in the background, then
     * cancels notification 1 and calls AndroidUtil.exit.
     */
    public void exit() {
        stopService(new Intent(this, PocService.class));
        finish();
        AndroidUtil.cancelNotification(this, 1);
        AndroidUtil.exit();
    }

    public void SetTTSStatus(int TTSStatus) {
        service.SetTTSStatus(TTSStatus);
    }

    /**
     * view is the message icon of a user-list row. Its MessageTag moves to the popup's send
     * button, and the window switches to resize mode so the popup stays above the keyboard; the
     * dismiss listener switches back to pan mode.
     */
    public void openMessagePopup(View view) {
        ImageView_openSendMessage = (ImageView) view;
        ImageView_openSendMessage.setImageResource(R.drawable.chat_icon);
        Button_sendMessage.setTag(view.getTag());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Popup_sendMessage.showAsDropDown(ViewPager_main);
    }

    /**
     * Sends the text from the quick-send popup or the open conversation to a group or a user. On
     * success it stores it locally and refreshes the lists. Without network it only announces
     * that. The keyboard is hidden whenever a message of allowed length was tried.
     */
    public void sendMessage(View view) {
        if (!AndroidUtil.isConnectingToInternet(this)) {
            service.voiceBroadcast(getString(R.string.NetworkNotAvailable), true);
            return;
        }

        EditText editText = null;

        // linkMessage decides the source: no open conversation means the quick-send popup,
        // otherwise the conversation's input field.
        if (linkMessage == null) {
            editText = EditText_message;
        } else {
            editText = EditText_detailMessage;
        }

        String msgString = editText.getText().toString();
        if (msgString.length() > 0) {
            int length = 0;// 消息数据长度
            try {
                // The limit counts UTF-8 bytes, not characters. Example: 70 characters that each
                // take 3 bytes make 210 bytes, over 200, so nothing is sent.
                length = msgString.getBytes("utf-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (length > 200) {
                AndroidUtil.showToast(MainView.this, getString(R.string.msgTooLong));
            } else {
                boolean sendSuccess = false;
                MyMessage message = new MyMessage();
                message.setMyId(service.GetId());
                message.setMessage(msgString);
                message.setTime(dateFormat.format(System.currentTimeMillis()));
                message.setType(1);
                message.setData(null);

                // view is the send button. Its MessageTag was copied by openMessagePopup or set
                // when the conversation opened; type 0 means a group, any other type a user.
                MessageTag messageTag = (MessageTag) view.getTag();

                if (messageTag.getType() == 0) {// 群组
                    // 存在这个群组
                    int groupIndex = service.getGroupIdx(messageTag.getId());
                    // The group must be found at an index above 0, the same test UpdateMonitor
                    // uses.
                    if (groupIndex > 0) {
                        message.setGroupId(messageTag.getId());
                        message.setOtherId(0);
                        message.setGroupName(service.GetGroupName(groupIndex));
                        service.SendGroupMsg(messageTag.getId(), msgString);
                        sendSuccess = true;
                    }
                } else {// 用户
                    long userId = messageTag.getId();
                    User user = service.getOnlineUser(userId);
                    // Status 1 counts as offline, so the message is sent only to users with
                    // another status.
                    if (user != null && user.getStatus() != 1) {// 是在线用户
                        message.setGroupId(0);
                        message.setOtherId(userId);
                        message.setOtherName(user.getName());
                        service.SendUserMsg(userId, msgString);
                        sendSuccess = true;
                    }
                }

                // Only on success is the field cleared, the tone played, the message stored and
                // the lists reloaded. After a failure the text stays so it can be sent again.
                if (sendSuccess) {
                    editText.setText(null);
                    service.playVoice(PocEngine.Voice_Success);// 发送提示音
                    dataBaseManager.addMessage(message);
                    dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                    messageListViewAdapter.notifyDataSetChanged();

                    if (linkMessage != null) {
                        if (messageTag.getType() == 0) {
                            dataBaseManager.getGroupMessages(detailMessageList, service.GetId(), messageTag.getId());
                        } else {
                            dataBaseManager.getUserMessages(detailMessageList, service.GetId(), messageTag.getId());
                        }
                        detailMessageListViewAdapter.notifyDataSetChanged();
                        detailMessageListView.setSelection(detailMessageList.size() - 1);
                    }
                    Popup_sendMessage.dismiss();
                }
                AndroidUtil.hideSoftInputFromWindow(MainView.this, getWindow()
                        .getDecorView().getWindowToken());
                AndroidUtil.hideSoftInputFromWindow(MainView.this,
                        detailMessageView.getWindowToken());
            }
        }
    }

    public void clearAccount(View view) {
        EditText_account.setText(null);
    }

    public void clearPassword(View view) {
        EditText_password.setText(null);
    }


    /**
     * Shows the group menu right-aligned under the title bar. The pull and remove buttons are
     * hidden outside a group or in the buddy list. Privilege bit 0x200 governs force exit and bit
     * 2 the temporary-group invite. Example: title 1080 px, menu 400 px and dp10 of 30 px give an
     * x offset of 650.
     */
    public void showGroupMenu(View view) {
        // 显示群组菜单
        if (service.GetActiveGroupId() == 0xFFFFFFFFL
                || PocService.ShowBuddyList) {
            Button_pullUsersToGroup.setVisibility(View.GONE);
            Button_disUsersJoin.setVisibility(View.GONE);
            GroupMenu_line1.setVisibility(View.GONE);
            GroupMenu_line2.setVisibility(View.GONE);

        } else {
            Button_pullUsersToGroup.setVisibility(View.VISIBLE);
            Button_disUsersJoin.setVisibility(View.VISIBLE);
            GroupMenu_line1.setVisibility(View.VISIBLE);
            GroupMenu_line2.setVisibility(View.VISIBLE);
        }

        if ((service.GetPrivilege() & 0x200) == 0) {
            Button_forceUserExit.setVisibility(View.GONE);
            GroupMenu_line3.setVisibility(View.GONE);
        }

        if ((service.GetPrivilege() & 2) == 0) {
            Button_inviteTmpGroup.setVisibility(View.GONE);
        }

        int xOff = RelativeLayout_title.getWidth();
        LinearLayout_groupMenu.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int measuredWidth = LinearLayout_groupMenu.getMeasuredWidth();
        PopupWindow_groupMenu.showAsDropDown(RelativeLayout_title, xOff
                - measuredWidth - dp10, 0);
    }

    /**
     * Sets the service's group and buddy flags for the chosen mode and stores the mode, then
     * rebuilds title and list through UpdateGroup. The group menu icon is hidden in group mode and
     * shown in the other modes only when users are checked.
     */
    public void changeUserListShow(int showType) {
        if (showType == ShowGroup) {
            service.setShowGroupList(true);
            service.setShowBuddyList(false);
            ImageView_groupMenu.setVisibility(View.INVISIBLE);
        } else if (showType == ShowUser) {
            service.setShowGroupList(false);
            service.setShowBuddyList(false);
            if (service.getCheckedUserIds().size() > 0) {
                ImageView_groupMenu.setVisibility(View.VISIBLE);
            }

        } else if (showType == ShowBuddy) {
            service.setShowBuddyList(true);
            service.setShowGroupList(false);
            if (service.getCheckedUserIds().size() > 0) {
                ImageView_groupMenu.setVisibility(View.VISIBLE);
            }
        }

        service.setUserListShowType(showType);
        UpdateGroup();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i]
                    .equals("android.permission.ACCESS_COARSE_LOCATION")) {
                switch (grantResults[i]) {
                    case PackageManager.PERMISSION_GRANTED:

                        break;
                    case PackageManager.PERMISSION_DENIED:

                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Stamps the fix time, converts the location with CoordinateUtil.wgs2gg for Google Maps and
     * updates the own marker. Only the first fix centres the map, at zoom 14.
     */
    public void onReceiveLocation(Location location) {
        locationTime = dateFormat.format(System.currentTimeMillis());

        LatLng_google = CoordinateUtil.wgs2gg(location);
        setMyLocationData_google();
        if (HasSetCenter_google == false) {
            setCenter_google(LatLng_google, 14f);
            HasSetCenter_google = true;
        }

    }

    /**
     * Waits for the next key pressed while the dialog is open and saves its code as the PTT key.
     * The positive button deletes the saved key.
     */
    public void customizePTTButton(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getString(R.string.pressButton));
        builder.setIcon(R.drawable.alert);
        builder.setPositiveButton(R.string.cancelCustomize,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AndroidUtil.delSharedPreferences(MainView.this,
                                "CustomPTTKeyCode");
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        AndroidUtil.setAlertDialogWindow(alertDialog);
        alertDialog.show();
        AndroidUtil.setAlertDialogButton(alertDialog);
        // Attached after show, so any key reaching the dialog, back included, is saved and closes
        // the dialog; the buttons are for touch use.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                AndroidUtil.saveSharedPreferences(MainView.this,
                        "CustomPTTKeyCode", keyCode);
                dialog.dismiss();
                return true;
            }
        });
    }

    /**
     * Creates the scan dialog once and reuses it; it is not cancelable, so it closes only through
     * its buttons, a device pick or a state change. Calls while it is showing return early.
     */
    public void showSearchBluetoothDeviceDialog() {
        // 显示蓝牙设备搜索框
        if (AlertDialog_searchBlueTooth == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
            builder.setTitle(getString(R.string.ScanBluetoothDevice));
            builder.setIcon(R.drawable.alert);
            builder.setView(Dialog_searchBluetoothDevice);
            builder.setCancelable(false);
            builder.setPositiveButton(

                    getString(R.string.StopScan)

                    , null);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myBluetoothEngine.stopLeScan();
                        }
                    });
            AlertDialog_searchBlueTooth = builder.create();
            AndroidUtil.setAlertDialogWindow(AlertDialog_searchBlueTooth);
        }

        if (AlertDialog_searchBlueTooth.isShowing()) {
            return;
        }

        AlertDialog_searchBlueTooth.show();
        AndroidUtil.setAlertDialogButton(AlertDialog_searchBlueTooth);

        // The positive button gets a new listener after show, so pressing it toggles scanning
        // without closing the dialog. It reads the live state, where 0 means not scanning.
        AlertDialog_searchBlueTooth.getButton(Dialog.BUTTON_POSITIVE).setText(
                getString(R.string.StopScan));

        AlertDialog_searchBlueTooth.getButton(Dialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int state = service.getCurrentBluetoothState();
                        if (state == 0) {
                            myBluetoothEngine.startLeScan();
                            ((Button) v).setText(getString(R.string.StopScan));
                        } else {
                            myBluetoothEngine.stopLeScan();
                            ((Button) v).setText(getString(R.string.StartScan));
                        }
                    }
                });
    }

    /**
     * Clears the device list shown in the scan dialog.
     */
    public void bluetoothDisConnected() {
        bluetoothDevices.clear();
        bluetoothDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the current music volume into the slider, so it follows volume changes made
     * elsewhere.
     */
    public void onVolumeChange() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar_volumeControl.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Draws one row per conversation from sortMessageList: icon, name, last message, time and
     * unread count.
     */
    private class SortMessageListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sortMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return sortMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A message from today shows HH:mm, an older one yyyy-MM-dd HH:mm; the date line always
         * shows yyyy-MM-dd. A time that fails to parse is shown as now.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater mInflater = getLayoutInflater();
                view = mInflater.inflate(R.layout.item_message, null);
            } else {
                view = convertView;
            }
            view.setVisibility(View.VISIBLE);
            ImageView ImageView_head = (ImageView) view
                    .findViewById(R.id.ImageView_head);
            TextView TextView_name = (TextView) view
                    .findViewById(R.id.TextView_name);
            TextView TextView_message = (TextView) view
                    .findViewById(R.id.TextView_message);
            TextView TextView_time = (TextView) view
                    .findViewById(R.id.TextView_time);
            TextView TextView_date = (TextView) view
                    .findViewById(R.id.TextView_date);
            TextView TextView_messageNum = (TextView) view
                    .findViewById(R.id.TextView_messageNum);
            MyMessage message = sortMessageList.get(position);

            String timeString = message.getTime();
            Calendar calendar = new GregorianCalendar();
            try {
                calendar.setTime(dateFormat.parse(timeString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar currentCalendar = new GregorianCalendar();

            String dateString;
            // 同年同月同日
            if (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == currentCalendar
                    .get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == currentCalendar
                    .get(Calendar.DAY_OF_MONTH)) {
                timeString = detailMessageTimeFormat.format(calendar
                        .getTime());
                dateString = detailMessageDayFormat.format(calendar
                        .getTime());
            } else {
                timeString = sortMessageTimeFormat.format(calendar
                        .getTime());
                dateString = detailMessageDayFormat.format(calendar
                        .getTime());
            }

            TextView_time.setText(timeString);
            TextView_date.setText(dateString);

            int messageNum;

            // Group rows put the sender before the text; an otherId above 0 means someone else
            // sent it, otherwise the own name is used. Voice messages, where data is not null,
            // show a voice marker instead of text.
            if (message.getGroupId() > 0) {
                ImageView_head.setImageResource(R.drawable.group_message);
                TextView_name.setText(message.getGroupName());
                if (message.getData() == null) {
                    if (message.getOtherId() > 0) {
                        TextView_message.setText(message.getOtherName() + ":" + message.getMessage());
                    } else {
                        TextView_message.setText(service.GetSelfName()
                                + ":" + message.getMessage());
                    }
                } else {
                    if (message.getOtherId() > 0) {
                        TextView_message.setText(message.getOtherName() + " [" + getString(R.string.voice) + "]");
                    } else {
                        TextView_message.setText(service.GetSelfName()
                                + " [" + getString(R.string.voice) + "]");
                    }
                }

                // Per-conversation unread count from preferences; 0 hides the number.
                messageNum = AndroidUtil.loadSharedPreferences(MainView.this, "message_group_"+ message.getGroupId(), 0);// 群组消息数目

                if (messageNum > 0) {
                    TextView_messageNum.setVisibility(View.VISIBLE);
                    TextView_messageNum.setText(messageNum + "");
                } else {
                    TextView_messageNum.setVisibility(View.INVISIBLE);
                }
            } else {
                ImageView_head
                        .setImageResource(R.drawable.private_message);
                TextView_name.setText(message.getOtherName());
                TextView_message.setText(message.getMessage());

                messageNum = AndroidUtil.loadSharedPreferences(MainView.this,
                        "message_user_" + message.getOtherId(), 0);// 用户消息数目

                if (messageNum > 0) {// 消息数目提醒
                    TextView_messageNum.setVisibility(View.VISIBLE);
                    TextView_messageNum.setText(messageNum + "");
                } else {
                    TextView_messageNum.setVisibility(View.INVISIBLE);
                }
            }

            // The row carries its message so MessageListItemClickListener can open the matching
            // conversation.
            view.setTag(message);

            return view;
        }

    }

    /**
     * Opens the tapped conversation: sets the title, loads its messages, shows the popup, gives
     * the send button a MessageTag (type 0 group, 1 user), resets the unread count and scrolls to
     * the newest message. linkMessage is set last and marks the conversation as open.
     */
    public class MessageListItemClickListener implements AdapterView.OnItemClickListener {
        @SuppressLint("InflateParams")
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            MyMessage message = (MyMessage) view.getTag();
            if (message != null) {
                if (message.getGroupId() > 0) {
                    String group = "";
                    // A group index of 0 adds the not-in-group note to the title.
                    if (service
                            .getGroupIdx(message.getGroupId()) == 0) {// 不在该群组中
                        group = "(" + getString(R.string.notInGroup) + ")";
                    }
                    TextView_detailMessageTitle.setText(message
                            .getGroupName() + group);

                    dataBaseManager.getGroupMessages(detailMessageList, service.GetId(),
                            message.getGroupId());
                    detailMessageListViewAdapter.notifyDataSetChanged();

                    Popup_detailMessage
                            .showAtLocation(getWindow().getDecorView(),
                                    Gravity.TOP, 0, 0);

                    MessageTag messageTag = new MessageTag(
                            message.getGroupId(), 0);
                    Button_detailSendMessage.setTag(messageTag);

                    // The summary list is reloaded only when there was an unread count to clear.
                    int message_number = AndroidUtil.loadSharedPreferences(MainView.this,
                            "message_group_" + message.getGroupId(), 0);// 群组消息数目
                    if (message_number > 0) {
                        AndroidUtil.saveSharedPreferences(MainView.this, "message_group_" + message.getGroupId(), 0);
                        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                        messageListViewAdapter.notifyDataSetChanged();
                    }

                } else {
                    User user = service.getOnlineUser(message.getOtherId());
                    int stateStringId = R.string.offline;// 不在线状态
                    // Status 1 or an unknown user shows offline; any other status shows online.
                    if (user != null && user.getStatus() != 1) {// 在线状态
                        stateStringId = R.string.online;
                    }

                    TextView_detailMessageTitle.setText(message.getOtherName()
                            + "(" + getString(stateStringId) + ")");
                    dataBaseManager.getUserMessages(detailMessageList, service.GetId(),
                            message.getOtherId());
                    detailMessageListViewAdapter.notifyDataSetChanged();
                    Popup_detailMessage
                            .showAtLocation(getWindow().getDecorView(),
                                    Gravity.TOP, 0, 0);

                    MessageTag messageTag = new MessageTag(
                            message.getOtherId(), 1);
                    Button_detailSendMessage.setTag(messageTag);

                    int message_number = AndroidUtil.loadSharedPreferences(MainView.this,
                            "message_user_" + message.getOtherId(), 0);// 用户消息数目
                    if (message_number > 0) {
                        AndroidUtil.saveSharedPreferences(MainView.this, "message_user_" + message.getOtherId(), 0);
                        dataBaseManager.getSortMessages(sortMessageList,
                                service.GetId());
                        messageListViewAdapter.notifyDataSetChanged();
                    }
                }

                detailMessageListView.setSelection(detailMessageList.size() - 1);
                linkMessage = message;
            }
        }
    }

    /**
     * Plays the voice data of a tapped message; text messages do nothing.
     */
    public class DetailMessageListItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int postion,
                                long id) {
            MyMessage tag = (MyMessage) view.getTag();
            if (tag != null) {
                if (tag.getData() != null) {
                    service.PlayVoice(tag.getData());
                }
            }
        }
    }

    /**
     * Marks that no conversation is open, which sendMessage and the notify methods check.
     */
    class MyMeessagePopupWindowDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            linkMessage = null;
        }

    }

    /**
     * Draws the open conversation: a time line that is hidden when equal to the row above, then
     * the message on the left when received or on the right when sent.
     */
    private class DetailMessageListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return detailMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return detailMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater mInflater = getLayoutInflater();
                view = mInflater.inflate(R.layout.item_detailmessage, null);
            } else {
                view = convertView;
            }
            TextView TextView_time = (TextView) view.findViewById(R.id.TextView_time);
            RelativeLayout RelativeLayout_other = (RelativeLayout) view
                    .findViewById(R.id.RelativeLayout_other);
            RelativeLayout RelativeLayout_my = (RelativeLayout) view
                    .findViewById(R.id.RelativeLayout_my);

            TextView TextView_otherName = (TextView) view
                    .findViewById(R.id.TextView_othername);
            TextView TextView_otherMessage = (TextView) view
                    .findViewById(R.id.TextView_othermessage);
            TextView TextView_myMessage = (TextView) view
                    .findViewById(R.id.TextView_mymessage);
            MyMessage message = detailMessageList.get(position);

            String timeString = getMessageTime(message.getTime());
            TextView_time.setVisibility(View.VISIBLE);
            TextView_time.setText(timeString);

            // Example: two messages at 10:05 today both show "10:05", so the second row hides its
            // time line.
            if (position > 0) {
                MyMessage preMessage = detailMessageList.get(position - 1);
                String preTimeString = getMessageTime(preMessage.getTime());
                if (preTimeString.equals(timeString) == true) {
                    TextView_time.setVisibility(View.GONE);
                }
            }
            // Type 0 is a received message; sendMessage stores its own messages with type 1.
            if (message.getType() == 0) {
                RelativeLayout_other.setVisibility(View.VISIBLE);
                RelativeLayout_my.setVisibility(View.GONE);

                TextView_otherName.setText(message.getOtherName());
                if (message.getData() == null) {
                    TextView_otherMessage.setText(message.getMessage());
                    TextView_otherMessage.setCompoundDrawables(null, null,
                            null, null);
                } else {
                    // Voice rows show the data length in bytes divided by 16000 with a
                    // double-prime mark, using integer division. Example: 48000 bytes show 3″ and
                    // 20000 bytes show 1″.
                    TextView_otherMessage.setText(message.getData().length
                            / 16000 + "\u2033");
                    TextView_otherMessage.setCompoundDrawables(
                            Drawable_voiceLeft, null, null, null);
                }

            } else {
                RelativeLayout_other.setVisibility(View.GONE);
                RelativeLayout_my.setVisibility(View.VISIBLE);
                if (message.getData() == null) {
                    TextView_myMessage.setText(message.getMessage());
                    TextView_myMessage.setCompoundDrawables(null, null, null,
                            null);
                } else {
                    TextView_myMessage.setText(message.getData().length
                            / 16000 + "\u2033");
                    TextView_myMessage.setCompoundDrawables(null, null,
                            Drawable_voiceRight, null);
                }
            }

            view.setTag(message);

            return view;
        }

    }

    /**
     * Enables the conversation send button only when the field has text.
     */
    class DetailMessageTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                Button_detailSendMessage.setEnabled(true);
            } else {
                Button_detailSendMessage.setEnabled(false);
            }
        }
    }

    /**
     * Enables the quick-send button only when the field has text.
     */
    class MessageTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                Button_sendMessage.setEnabled(true);
            } else {
                Button_sendMessage.setEnabled(false);
            }
        }
    }

    /**
     * Saves the password on every change that leaves it non-empty; emptying the field keeps the
     * last stored value.
     */
    class PasswordTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String pwdString = s.toString();
            if (pwdString.length() > 0) {
                AndroidUtil.saveSharedPreferences(MainView.this, "Password", pwdString);
            }
        }
    }

    /**
     * Saves the typed address only when LoginMode is 2; a missing mode counts as 2 here.
     */
    class IPTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Integer loginMode = AndroidUtil.loadSharedPreferences(MainView.this, "LoginMode",
                    2);
            if (loginMode == 2) {
                AndroidUtil.saveSharedPreferences(MainView.this, "Ip", s.toString());
            }

        }
    }

    /**
     * Saves the account on every change that leaves it non-empty; emptying the field keeps the
     * last stored value.
     */
    class AccountTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String accountString = s.toString();
            if (accountString.length() > 0) {
                AndroidUtil.saveSharedPreferences(MainView.this, "Account", accountString);
            }
        }
    }


    /**
     * Holding the center or enter key on the SOS image arms the delayed SOS; repeat count 0 makes
     * auto-repeat down events not re-arm it, and key-up cancels it. Returns false so other
     * handling still runs.
     */
    class SOSClickListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    handler.postDelayed(sosCallback, SOSTriggerTime);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handler.removeCallbacks(sosCallback);
                }

            }
            return false;
        }

    }

    /**
     * Shows both speeds as received, in K/s.
     */
    class MyCalculateSpeedCallBack implements TrafficStatsUtil.CalculateSpeedCallBack {

        @Override
        public void OnSpeed(float downLink, float upLink) {
            TextView_downLink.setText(downLink
                    + "K/s");
            TextView_upLink.setText(upLink
                    + "K/s");
        }

    }


    /**
     * Arms the delayed SOS on touch down on the SOS image and cancels it on up or cancel, so a
     * drag off the view also stops it. Returns false so other listeners still run.
     */
    class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.getId() == R.id.ImageView_sos) {
                    handler.postDelayed(sosCallback, SOSTriggerTime);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (v.getId() == R.id.ImageView_sos) {
                    handler.removeCallbacks(sosCallback);
                }
            }
            return false;
        }

    }


    /**
     * 长按SOS后发送SOS数据
     */
    class SOSCallback implements Runnable {

        /**
         * Runs after SOSTriggerTime of holding and sends the SOS data through the service.
         */
        @Override
        public void run() {
            service.SendSOSData();
        }

    }

    /**
     * Resets the icon of the row that opened the quick-send popup and goes back to pan input mode.
     */
    class MyPopupWindowDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            ImageView_openSendMessage
                    .setImageResource(R.drawable.chat_icon);
            getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        }

    }

    /**
     * Tapping the Bluetooth status passes the action to the service.
     */
    class BluetoothStateClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            service.bluetoothStateClick();
        }

    }

    /**
     * A long press goes to the service; returning false lets a normal click still follow.
     */
    class BluetoothStateLongClickEvent implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            service.bluetoothStateLongClick();
            return false;
        }

    }

    /**
     * In group mode, row 0 opens the buddy list and other rows enter the group, at most once per
     * EnterGroupInterval. In user mode, tapping an online user outside a temporary group checks or
     * unchecks them, at most 5 at a time. Reaching 5 still shows the menu icon.
     */
    public class UserListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                long id) {
            buttonTone();
            if (PocService.ShowGroupList == true) {
                if (pos == 0) {

                    changeUserListShow(ShowBuddy);
                } else {
                    if (System.currentTimeMillis() - LastTime_enterGroup < EnterGroupInterval) {
                        AndroidUtil.showToast(MainView.this, getString(R.string.tooFrequentOperation));
                        return;
                    }

                    Group groupItem = (Group) view.getTag();
                    changeUserListShow(ShowUser);
                    service.EnterGroup(groupItem.getGroupId());
                    LastTime_enterGroup = System.currentTimeMillis();
                }
            } else {
                User userItem = (User) view.getTag();

                if (service.HasTmpGroup() == false
                        && userItem.getStatus() != 1)// 不是临时群组状态并且在线
                {
                    CheckBox checkBox = (CheckBox) view
                            .findViewById(R.id.checker);
                    if (checkBox.isChecked() == true) {// 已勾选
                        checkBox.setChecked(false);

                        service.getCheckedUserIds().remove(userItem.getId());
                        if (service.getCheckedUserIds().size() == 0)// 没有勾选时隐藏菜单图标
                        {
                            ImageView_groupMenu.setVisibility(View.INVISIBLE);
                        }
                    } else {// 没勾选
                        if (service.getCheckedUserIds().size() < 5)// 最多选择5个用户
                        {
                            checkBox.setChecked(true);

                            service.getCheckedUserIds().add(userItem.getId());
                        }
                        ImageView_groupMenu.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * In group mode, leaves the active group, or opens logout when there is none. In user mode,
     * returns from a temporary group through inviteTmpGroup, or shows the group list.
     */
    public class BackBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            buttonTone();

            if (PocService.ShowGroupList == true) {
                if (service.GetActiveGroupId() != 0xFFFFFFFFL) {
                    OnLeaveGroup();
                } else {
                    OnLogout(null);
                }
            } else {
                if (service.HasTmpGroup()) {
                    service.inviteTmpGroup();
                } else {
                    changeUserListShow(ShowGroup);
                }
            }

        }
    }

    /**
     * A long press on a group row, not row 0, enters that group and then, if an active group
     * exists, opens the leave dialog. Returning true stops a click from following.
     */
    public class MyItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                       int pos, long id) {
            if (PocService.ShowGroupList == true && pos != 0) {
                service.EnterGroup(service.GetGroupId(pos));
                if (service.GetActiveGroupId() != 0xFFFFFFFFL) {
                    OnLongClickGroup();
                }
            }
            return true;
        }
    }

    /**
     * Every down event of the center or enter key, repeats included, calls OnStartPtt; key-up ends
     * talking.
     */
    public class SpeakButtonKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    OnStartPtt();
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    OnEndPtt();
                }
            }
            return false;
        }

    }

    /**
     * Talking lasts from finger down to up or cancel, so sliding off the button or losing the
     * gesture also ends it.
     */
    public class SpeakButtonTounchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                OnStartPtt();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                OnEndPtt();
            }
            return false;// 返回false，使OnClickListener等处理函数还有机会被执行
        }
    }

    /**
     * Only onFinish does anything: after the 5-second welcome it builds the screen for the
     * service's state at that moment.
     */
    class WelcomeTimeCount extends CountDownTimer {

        public WelcomeTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            ConstructView(service.GetCurrentState());
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Each tab switches the ViewPager to its page; the page listener then updates tab icons and
     * page work.
     */
    class MyViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.LinearLayout_tab1:
                    ViewPager_main.setCurrentItem(Page_Group);
                    break;
                case R.id.LinearLayout_tab2:
                    ViewPager_main.setCurrentItem(Page_Map);
                    break;
                case R.id.FrameLayout_tab3:
                    ViewPager_main.setCurrentItem(Page_Message);
                    break;
                case R.id.LinearLayout_tab4:
                    ViewPager_main.setCurrentItem(Page_Setting);
                    break;
            }
        }
    }

    /**
     * Only the map-mode spinner is handled: 0 gives a normal map, 1 hybrid, 2 a normal map with
     * traffic. Nothing happens before the map is ready.
     */
    class MyAdapterViewSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            if (adapterView.getId() == R.id.Spinner_mapMode) {
                if (googleMap != null) {
                    if (GooglePlayServicesAvailable(false)) {
                        if (position == 0) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setTrafficEnabled(false);
                        } else if (position == 1) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            googleMap.setTrafficEnabled(false);
                        } else if (position == 2) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setTrafficEnabled(true);
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Saves each setting under its preference key; several also act at once, such as the SOS
     * button, the speed meter, the focus toast, the position toggle and the PTT button size and
     * visibility.
     */
    class MyCompondButtonCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton,
                                     boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.Switch_autoStartUI:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "AutoStartUI", isChecked);
                    break;
                case R.id.Switch_autoLogin:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "AutoLogin", isChecked);
                    break;
                case R.id.Switch_voiceBroadcast:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "VoiceBroadcast", isChecked);
                    break;
                case R.id.Switch_unLock:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "UnLock", isChecked);
                    break;
                case R.id.Switch_displaySOS:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "DisplaySOS", isChecked);
                    // A non-null tag on the SOS image keeps it hidden even when the setting is
                    // turned on.
                    if (isChecked) {
                        if (ImageView_sos.getTag() != null) {
                            return;
                        }
                        ImageView_sos.setVisibility(View.VISIBLE);
                    } else {
                        ImageView_sos.setVisibility(View.GONE);
                    }
                    break;
                case R.id.Switch_showNetworkSpeed:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "ShowNetworkSpeed", isChecked);
                    if (isChecked) {
                        trafficStatsUtil
                                .startCalculateSpeed();

                        TextView_downLink.setVisibility(View.VISIBLE);
                        TextView_upLink.setVisibility(View.VISIBLE);
                    } else {
                        trafficStatsUtil
                                .stopCalculateSpeed();

                        TextView_downLink.setVisibility(View.GONE);
                        TextView_upLink.setVisibility(View.GONE);
                    }
                    break;
                case R.id.Switch_displayFlotWindow:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "DisplayFlotWindow", isChecked);
                    break;
                case R.id.Switch_autoConnectBluetoothBLE:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "AutoConnectBluetoothBLE", isChecked);
                    break;
                case R.id.Switch_saveAudio:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "RecordAudio", isChecked);
                    break;
                case R.id.Switch_speechPrompting:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "SpeechPrompting", isChecked);
                    break;
                case R.id.CheckBox_focusOnSpeaker:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "FocusOnSpeaker", isChecked);
                    if (isChecked && Status_Current == Status_Online) {
                        AndroidUtil.showToast(MainView.this, getString(R.string.focusOnSpeaker));
                    }
                    break;
                // The toggle is not saved; it switches between all positions and the last 30
                // minutes, clears the track and refreshes at once.
                case R.id.ToggleButton_show:
                    if (isChecked) {
                        showAllPosition = true;

                    } else {
                        showAllPosition = false;
                    }
                    clearTrack();
                    showUsersPosition();
                    break;
                case R.id.SwitchBigPTT:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "BigSizeCenter", isChecked);
                    updateCenterButtonSize();
                    break;
                case R.id.SwitchPTTDisplay:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "PTTShow", isChecked);
                    updateCenterButtonView();
                    break;
                case R.id.SwitchPowerSave:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "PowerSave", isChecked);
                    break;
                case R.id.Switch_displayPTTDesktop:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "DisplayPTTButtonDesktop", isChecked);
                    break;
                case R.id.SwitchPttStartAlert:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "PttStartAlert", isChecked);
                    break;
                case R.id.SwitchPttEndAlert:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "PttEndAlert", isChecked);
                    break;
                case R.id.SwitchBusyAlert:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "BusyAlert", isChecked);
                    break;
                case R.id.Switch8KCoding:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "Ptt8KCoding", isChecked);
                    break;
            }

        }
    }

    /**
     * 主页面适配器
     */
    public class MainPagerAdapter extends PagerAdapter {
        /**
         * Serves the four prebuilt page views from pageViewList; they are added to and removed
         * from the ViewPager as it asks, and never rebuilt.
         */
        @Override
        public int getCount() {
            return pageViewList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return pageViewList.indexOf(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViewList.get(position));
            return pageViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViewList.get(position));
        }

        /**
         * instantiateItem returns the view itself, so the key object and the page view are
         * compared by identity.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * 主页面ViewPager的切换事件
     */
    class MainPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Resets all tab icons, then highlights the selected one. The position timer runs only on
         * the map page. Entering the map page resets the track window to the last hour and loads a
         * pending track; entering the message page clears the badge and its count.
         */
        @Override
        public void onPageSelected(int pageIndex) {
            ImageView_tab1.setBackgroundResource(R.drawable.unselected_menu_slot_id);
            ImageView_tab2.setBackgroundResource(R.drawable.unselected_menu_map);
            ImageView_tab3.setBackgroundResource(R.drawable.unselected_menu_message);
            ImageView_tab4.setBackgroundResource(R.drawable.unselected_menu_settings);
            if (pageIndex == Page_Map) {
                startUserPositionTimer();
            } else {
                stopUserPositionTimer();
            }
            if (pageIndex == Page_Group) {
                ImageView_tab1.setBackgroundResource(R.drawable.menu_slot_id);
            } else if (pageIndex == Page_Map) {
                ImageView_tab2.setBackgroundResource(R.drawable.selected_menu_map);
                Calendar calendar = new GregorianCalendar();
                // The end is set first, then the start is set explicitly to one hour earlier, so
                // whatever setTime changed while fixing the end is overwritten.
                setTime(Time_End, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));

                calendar.add(Calendar.HOUR_OF_DAY, -1);
                setTime(Time_Start, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));
                // Loads the track requested by getUserTrack before this page change; getTrack
                // clears the pending id.
                if (GetTrack_userId > 0) {
                    getTrack(null);
                }
                if (MapFragment_google != null) {
                    MapFragment_google.onResume();
                }

            } else if (pageIndex == Page_Message) {
                ImageView_tab3.setBackgroundResource(R.drawable.selected_menu_message);

                imageView_messageNumber.setVisibility(View.GONE);
                AndroidUtil.saveSharedPreferences(MainView.this,
                        "message_" + service.GetId(), 0);

            } else if (pageIndex == Page_Setting) {
                ImageView_tab4.setBackgroundResource(R.drawable.selected_menu_settings);
            }
        }
    }

    /**
     * Stores the ready map, turns off the toolbar and the built-in zoom controls, and asks for
     * location permission when neither fine nor coarse is granted. The built-in location layer
     * stays off because setMyLocationData_google draws its own marker.
     */
    class MyGoogleMapReadyCallback implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            MainView.this.googleMap = googleMap;
            MainView.this.googleMap.getUiSettings()
                    .setZoomControlsEnabled(true);
            MainView.this.googleMap.getUiSettings()
                    .setMapToolbarEnabled(false);
            MainView.this.googleMap.getUiSettings() // 取消默认的缩放按钮
                    .setZoomControlsEnabled(false);
            if (MainView.this.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && MainView.this.checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, Const.PERMISSION_LOCATION);
            }
            MainView.this.googleMap.setMyLocationEnabled(false); // 使用自己设置的位置标记
        }
    }

    /**
     * One adapter for the group list and the user list, chosen by PocService.ShowGroupList. Rows
     * are recycled, so getView resets every control before filling it.
     */
    private class UserListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (PocService.ShowGroupList) {
                return PocService.GroupItemlList.size();
            } else {
                return PocService.UserItemlList.size();
            }
        }

        @Override
        public Object getItem(int idx) {
            if (PocService.ShowGroupList) {
                return PocService.GroupItemlList.get(idx);
            } else {
                return PocService.UserItemlList.get(idx);
            }
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int pos, View convertView, ViewGroup arg2) {
            View view;
            if (convertView == null) {
                LayoutInflater mInflater = getLayoutInflater();
                view = mInflater.inflate(R.layout.userlist_item, null);
            } else {
                view = convertView;
            }
            // A view_tag of "small" in the row layout hides the track, monitor, mute and message
            // buttons in both modes.
            final String tag = (String) view.findViewById(R.id.view_tag).getTag();
            final TextView TextView_name = (TextView) view.findViewById(R.id.name);
            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checker);
            final Button Button_getUserTrack = (Button) view.findViewById(R.id.Button_getUserTrack);
            final Button Button_monitorGroup = (Button) view.findViewById(R.id.Button_monitorGroup);
            final Button Button_muteGroup = (Button) view.findViewById(R.id.Button_muteGroup);
            final ImageView ImageView_head = (ImageView) view.findViewById(R.id.header);
            final ImageView ImageView_openMessagePopup = (ImageView) view.findViewById(R.id.ImageView_OpenMessagePopu);

            // A recycled row may carry any earlier state, so the checkbox, buttons and text colour
            // are reset first.
            checkbox.setChecked(false);
            checkbox.setVisibility(View.VISIBLE);
            Button_getUserTrack.setVisibility(View.GONE);
            Button_monitorGroup.setVisibility(View.GONE);
            Button_muteGroup.setVisibility(View.GONE);
            ImageView_openMessagePopup.setVisibility(View.VISIBLE);
            TextView_name.setTextColor(getResources().getColor(R.color.app_text_color));

            if (PocService.ShowGroupList) {
                ImageView_head.setImageResource(R.drawable.up_user_group);
                ImageView_head.setVisibility(View.GONE);
                checkbox.setVisibility(View.GONE);
                String groupName = service.GetGroupName(pos);
                long groupId = service.GetGroupId(pos);

                if (service.GroupIsTmpGroup(pos) == 1) {
                    TextView_name.setText(groupName + "("
                            + getString(R.string.temporaryGroup) + ")");
                } else {
                    TextView_name.setText(groupName);
                }

                // The name gets "(total|online in group|online elsewhere)". Example: five users
                // with statuses 3, 3, 2, 1, 1 give "(5|2|1)".
                int Count = service.GroupUserCount(pos);
                int onlineCount = 0;
                int onlineOutGroupCount = 0;
                int status;
                for (int i = 0; i < Count; i++) {
                    status = service.GetGroupUserStatus(pos, i);
                    if (status == 2) {// 在线(组外)
                        onlineOutGroupCount++;
                    } else if (status == 3) {// 在线(组内)
                        onlineCount++;
                    }
                }

                TextView_name.append("(" + Count + "|" + onlineCount + "|"
                        + onlineOutGroupCount + ")");

                if (service.GroupIsMonitor(pos) == 1) {
                    Button_monitorGroup.setBackgroundResource(R.drawable.monitor_active);
                } else {
                    Button_monitorGroup.setBackgroundResource(R.drawable.monitor);
                }

                if (preferenceHelper.getGroupMuteData(groupId)) {
                    Button_muteGroup.setBackgroundResource(R.drawable.ic_unmute);
                } else {
                    Button_muteGroup.setBackgroundResource(R.drawable.ic_mute);
                }

                // Row 0 is the friend-list entry: it gets a fixed name and no message button,
                // while every other row gets monitor and mute buttons.
                if (pos == 0) {
                    ImageView_head.setImageResource(R.drawable.user_in_group);
                    TextView_name.setText("Friend list");
                    ImageView_openMessagePopup.setVisibility(View.GONE);
                } else {
                    Button_monitorGroup.setVisibility(View.VISIBLE);
                    Button_muteGroup.setVisibility(View.VISIBLE);
                }
                // The active group's row gets the pressed background; row 0 is never highlighted.
                if (groupId == service.GetActiveGroupId() && pos != 0) {
                    TextView_name.setBackgroundResource(R.color.info_pressed);
                    TextView_name.setTextColor(getResources().getColor(R.color.white));
                } else {
                    TextView_name.setBackgroundResource(R.color.app_box_color);
                    TextView_name.setTextColor(getResources().getColor(R.color.white));
                }

                Button_monitorGroup.setTag(groupId);
                Button_muteGroup.setTag(groupId);
                ImageView_openMessagePopup.setTag(new MessageTag(groupId, 0));

                // 存储组ID，点击名字时进入组使用
                Group groupItem = new Group();
                groupItem.setGroupId(groupId);
                view.setTag(groupItem);
            } else {
                ImageView_head.setVisibility(View.VISIBLE);
                checkbox.setVisibility(View.VISIBLE);

                // User rows take name, status and id from PocService.UserItemlList; status 1, 2
                // and 3 choose the head icon.
                int index = service.getShowGroupIdx();
                String userName = PocService.UserItemlList.get(pos).getName();
                int status = PocService.UserItemlList.get(pos).getStatus();
                long userId = PocService.UserItemlList.get(pos).getId();
                TextView_name.setText(userName);

                if (status == 1) {
                    ImageView_head.setImageResource(R.drawable.user_in_group);
                } else if (status == 2) {
                    ImageView_head.setImageResource(R.drawable.online);
                } else if (status == 3) {
                    ImageView_head.setImageResource(R.drawable.online_in_group);
                }

                // Users of a temporary group cannot be checked, so the checkbox is kept invisible
                // but keeps its space.
                if (service.GroupIsTmpGroup(index) == 1) {
                    checkbox.setVisibility(View.INVISIBLE);
                }
                if (service.getCheckedUserIds().contains(userId)) {
                    checkbox.setChecked(true);
                }
                if (!PocService.ShowBuddyList || service.HasTmpGroup()) {
                    Button_getUserTrack.setVisibility(View.VISIBLE);
                }

                Button_getUserTrack.setTag(userId);
                ImageView_openMessagePopup.setTag(new MessageTag(userId,
                        1));

                User userItem = new User();
                userItem.setId(userId);
                userItem.setStatus(status);
                userItem.setName(userName);
                view.setTag(userItem);
            }

            if (tag != null && tag.equals("small")) {
                Button_getUserTrack.setVisibility(View.GONE);
                Button_monitorGroup.setVisibility(View.GONE);
                Button_muteGroup.setVisibility(View.GONE);
                ImageView_openMessagePopup.setVisibility(View.GONE);
            }

            // The name label handles taps itself by the same rules as UserListItemClickListener.
            // It reads the row's tag when tapped, so a recycled row acts for the item it now
            // shows.
            final View finalConvertView = view;
            TextView_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonTone();
                    if (PocService.ShowGroupList == true) {
                        if (pos == 0) {
                            changeUserListShow(ShowBuddy);
                        } else {
                            if (System.currentTimeMillis() - LastTime_enterGroup < EnterGroupInterval) {
                                AndroidUtil.showToast(MainView.this, getString(R.string.tooFrequentOperation));
                                return;
                            }
                            Group groupItem = (Group) finalConvertView.getTag();
                            changeUserListShow(ShowUser);
                            service.EnterGroup(groupItem.getGroupId());
                            LastTime_enterGroup = System.currentTimeMillis();
                        }
                    } else {
                        User userItem = (User) finalConvertView.getTag();
                        if (service.HasTmpGroup() == false
                                && userItem.getStatus() != 1)// 不是临时群组状态并且在线
                        {
                            CheckBox checkbox = (CheckBox) finalConvertView.findViewById(R.id.checker);
                            if (checkbox.isChecked() == true)// 已勾选
                            {
                                checkbox.setChecked(false);
                                service.getCheckedUserIds().remove(userItem.getId());
                                if (service.getCheckedUserIds().size() == 0)// 没有勾选时隐藏菜单图标
                                {
                                    ImageView_groupMenu.setVisibility(View.INVISIBLE);
                                }
                            } else {// 没勾选
                                if (service.getCheckedUserIds().size() < 5)// 最多选择5个用户
                                {
                                    checkbox.setChecked(true);
                                    service.getCheckedUserIds().add(userItem.getId());
                                }
                                ImageView_groupMenu.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            // Same long-press action as MyItemLongClickListener, but it returns false.
            TextView_name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (PocService.ShowGroupList == true && pos != 0) {
                        service.EnterGroup(service.GetGroupId(pos));
                        if (service.GetActiveGroupId() != 0xFFFFFFFFL) {
                            OnLongClickGroup();
                        }
                    }
                    return false;
                }
            });
            return view;
        }
    }

    /**
     * Lists the devices in bluetoothDevices by name; each row's tag holds its device for the click
     * listener.
     */
    class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bluetoothDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BluetoothDevice bluetoothDevice = bluetoothDevices.get(position);
            View view;
            if (convertView == null) {
                LayoutInflater mInflater = getLayoutInflater();
                view = mInflater.inflate(R.layout.item_device, null);
            } else {
                view = convertView;
            }

            TextView TextView_name = (TextView) view.findViewById(R.id.TextView_name);
            TextView_name.setText(MyBluetoothEngine.getBlueToothDeviceName(bluetoothDevice));
            view.setTag(bluetoothDevice);
            return view;
        }

    }

    /**
     * Stops scanning, then connects to the tapped device and closes the dialog only when no device
     * is set yet; with one set, the tap just stops the scan.
     */
    public class DeviceListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            myBluetoothEngine.stopLeScan();

            BluetoothDevice bluetoothDevice = myBluetoothEngine
                    .getBluetoothDevice();
            if (bluetoothDevice == null) {//蓝牙没有连接
                BluetoothDevice device = (BluetoothDevice) view.getTag();
                myBluetoothEngine.setBluetoothDevice(device);//设置选择设备地址
                myBluetoothEngine.connectGatt();//创建连接
                AlertDialog_searchBlueTooth.dismiss();
            }
        }
    }

    /**
     * The loudness slider only saves its value; the volume slider sets the music stream directly.
     */
    class MySeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.SeekBar_loudnessEnhance:
                    AndroidUtil.saveSharedPreferences(MainView.this,
                            "LoudnessEnhance", progress);
                    break;
                case R.id.SeekBar_volumeControl:
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Flags 0 change the volume without showing the system volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Plays the key tone, then runs the empty-field check and login in OnLogin.
     */
    class LoginClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            buttonTone();
            OnLogin();
        }

    }

    /**
     * Stops the SOS warning sound through the service when an SOS alert is answered.
     */
    class SOSAlertCallBack implements AndroidUtil.AlertCallBack {

        @Override
        public void Callback() {
            service.stopSOSWarn();
        }

    }

    /**
     * Closing the popup also clears linkMessage through its dismiss listener.
     */
    public void OnMessageBack(View view) {
        Popup_detailMessage.dismiss();

    }

    /**
     * Returns HH:mm for a time from today, otherwise yyyy-MM-dd. A time that fails to parse counts
     * as now and gets HH:mm.
     */
    public String getMessageTime(String timeStamp) {
        Calendar calendar = new GregorianCalendar();
        try {
            calendar.setTime(dateFormat.parse(timeStamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar currentCalendar = new GregorianCalendar();
        String timeString;
        // 同年同月同日
        if (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == currentCalendar
                .get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == currentCalendar
                .get(Calendar.DAY_OF_MONTH)) {
            timeString = detailMessageTimeFormat.format(calendar
                    .getTime());
        } else {
            timeString = detailMessageDayFormat.format(calendar
                    .getTime());
        }
        return timeString;
    }


    /**
     * The confirmation dialog appears only when at least one SOS sender is stored.
     */
    public void clearSOS(View view) {
        if (service.getSOSUserIds().size() > 0) {
            showCancelSOSMarkDialog();
        }
    }

    /**
     * Example: on a screen 1920 px tall the map moves up by 960 px.
     */
    public void mapUp(View view) {
        mapScrollBy(0, -size.y / 2);
    }

    public void mapDown(View view) {
        mapScrollBy(0, size.y / 2);
    }

    public void mapLeft(View view) {
        mapScrollBy(-size.x / 2, 0);
    }

    public void mapRight(View view) {
        mapScrollBy(size.x / 2, 0);
    }

    /**
     * Lets other classes switch the main pager to one of the Page_* indexes.
     */
    public void setCurrentPage(int position) {
        ViewPager_main.setCurrentItem(position);
    }

    public void setLoginInfo(String info) {
        TextView_loginInfo.setText(info);
    }

    /**
     * Shows or hides the PTT button and its centre view together according to PTTShow.
     */
    private void updateCenterButtonView() {
        if (Button_speak != null) {
            final Boolean flag = AndroidUtil.loadSharedPreferences(this,
                    "PTTShow", false);
            Button_speak.setVisibility(flag ? View.VISIBLE : View.GONE);
            viewCenter.setVisibility(flag ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Sets the PTT button to 175 or 145 pixels square according to BigSizeCenter; the values are
     * raw pixels, so the button looks different in size on screens of different density.
     */
    private void updateCenterButtonSize() {
        if (Button_speak != null) {
            final Boolean isBig = AndroidUtil.loadSharedPreferences(this,
                    "BigSizeCenter", false);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) Button_speak
                    .getLayoutParams();
            if (isBig) {

                params.height = 175;
                params.width = 175;
            } else {
                params.height = 145;
                params.width = 145;
            }
            Button_speak.setLayoutParams(params);

        }
    }

    /**
     * Centres on the last own position at zoom 14; before the first fix setCenter_google does
     * nothing.
     */
    public void clickMyPosition(View view) {
        setCenter_google(LatLng_google, 14f);
    }

    /**
     * Opens the map-mode spinner from a separate button.
     */
    public void clickMapMode(View view) {
        Spinner_mapMode.performClick();
    }

    /**
     * Reverse-geocodes the position on a background thread, because Geocoder blocks, and writes
     * the address into the map page's address line on the UI thread. Without network nothing
     * happens, and errors are printed and the old text remains.
     */
    private void getAddressFromLocation(final LatLng latlng,
                                        final Activity activiy) {
        if (AndyUtils.isNetworkAvailable(activiy)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Geocoder geocoder = new Geocoder(activiy);
                    try {
                        List<Address> addressList = geocoder.getFromLocation(
                                latlng.latitude, latlng.longitude, 1);
                        if (addressList != null && addressList.size() > 0) {
                            address = addressList.get(0);
                            AppLog.Log("address", "************* "
                                    + address);
                            StringBuilder sb = new StringBuilder();
                            // With several lines, each is followed by a newline and the country
                            // comes after a comma; with one line only that line is used. Example:
                            // lines "A" and "B" give "A\nB\n,Country", shown as "A B ,Country".
                            if (address.getAddressLine(0) != null) {
                                if (address.getMaxAddressLineIndex() > 0) {
                                    for (int i = 0; i <= address
                                            .getMaxAddressLineIndex(); i++) {
                                        sb.append(address.getAddressLine(i))
                                                .append("\n");
                                    }
                                    sb.append(",").append(
                                            address.getCountryName());
                                } else {
                                    sb.append(address.getAddressLine(0));
                                }
                            }
                            locationAddress = sb.toString();
                            // The word "null" from missing parts and "Unnamed" are removed, and
                            // newlines become spaces.
                            locationAddress = locationAddress.replace("null",
                                    "");
                            locationAddress = locationAddress.replace("null",
                                    "");
                            locationAddress = locationAddress.replace(
                                    "Unnamed", "");
                            locationAddress = locationAddress.replace("\n", " ");
                        }
                        if (tvCurrentAddress != null) {
                            // Views may be changed only on the UI thread, so the text is set
                            // through runOnUiThread; an empty result clears the line.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(locationAddress))
                                        tvCurrentAddress
                                                .setText(locationAddress);
                                    else
                                        tvCurrentAddress.setText("");

                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

}

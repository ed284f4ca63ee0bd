/*
 * Holds app-wide constants: server base addresses, a default coordinate pair, timing values, the
 * SharedPreferences file name and device type, plus nested groups of request and response keys,
 * service codes, user and TV app type codes, and notification extras keys. Each constant is static
 * final, so it is read without creating any instance.
 */
package com.jaltatix.util;

public class Const {
    public static final String HOST_AOC_URL = "https://aoc.example/aoc/public/";
    public static final String HOST_PTT_URL = "https://ptt.example:8080/";
    public static final String URL = "url";
    public static final double DEFAULT_LAT = 16.3091198;
    public static final double DEFAULT_LNG = 102.883866;
    public static final int PERMISSION_LOCATION = 1;
    public static final int DELAY = 0;
    public static final int TIME_ALARM = 300;
    public static final int TIME_ALARM_NO_RESPONSE = 5000;
    /**
     * PreferenceHelper uses this as the SharedPreferences file name, so renaming it leaves
     * previously stored values behind in the old file.
     */
    public static final String PREF_NAME = "Ambulance Operation Center";
    /**
     * This is a value, while Params.DEVICE_TYPE is the key it would be sent under; the two share a
     * name but differ.
     */
    public static final String DEVICE_TYPE = "android";
    /**
     * Params, ServiceCode, UserType and TVAppType are inner rather than static classes, but their
     * fields are compile-time constants, so code reads them as Const.Params.X without an enclosing
     * instance.
     */
    public class Params {
        public static final String LOCATION = "location";
        public static final String IS_SUCCESS = "success";
        public static final String ERROR = "error";
        /**
         * Key casing differs across entries ("UserId", "Method" and "Time" against lower-case
         * ones), so each string must match its counterpart exactly.
         */
        public static final String USER_ID = "UserId";
        public static final String TOKEN = "token";
        public static final String TOKEN2 = "token2";
        public static final String TOKEN3 = "token3";
        public static final String TOKEN4 = "token4";
        public static final String TOKEN6 = "token6";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String ID = "id";
        public static final String DEVICE_TYPE = "device_type";
        public static final String DEVICE_TOKEN = "device_token";
        public static final String IS_TV = "is_tv";
        public static final String METHOD = "Method";
        public static final String TIME = "Time";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String APP_VERSION = "app_version";
        public static final String PICTURE = "picture";
        public static final String IS_FORCE = "is_force";
        public static final String TYPE = "type";
        public static final String ERROR_CODE = "error_code";
    }

    public class ServiceCode {
        /**
         * The codes run 1 to 4 with no repeats, so a handler can tell which request a result
         * belongs to.
         */
        public static final int IS_FORCE_UPDATE = 1;
        public static final int LOGIN = 2;
        public static final int USER_POSITION = 3;
        public static final int USER_TRACKING = 4;
    }

    public class UserType {
        /**
         * The type codes run 1 to 8 with no repeats; only the shown values exist.
         */
        public static final int DOCTOR = 1;
        public static final int NURSE = 2;
        public static final int EMS = 3;
        public static final int ER = 4;
        public static final int ADMIN = 5;
        public static final int DRIVER = 6;
        public static final int AOC_USER = 7;
        public static final int AOC_ZONE = 8;
    }

    public class TVAppType {
        /**
         * The codes run 1 to 10 with no repeats.
         */
        public static final int AOC_TV = 1;
        public static final int AOC_CCC = 2;
        public static final int AOC_ER = 3;
        public static final int AOC_EKG = 4;
        public static final int AOC_REMOTE_HOS = 5;
        public static final int AOC_STREAMING = 6;
        public static final int AOC_STREAMING_SCANFORLIFE = 7;
        public static final int AOC_EKG_MAP = 8;
        public static final int AOC_PTT = 9;
        public static final int AOC_PTT_MOBILE = 10;
    }

    /**
     * Unlike the groups above, this is a static nested class.
     */
    public static class FCM {
        public static final String TAG = "FCM";
        public static final String UNIQUE_ID = "unique_id";
        public static final String SOUND = "sound";
        public static final String FROM_NOTIFICATION = "fromNotification";
    }
}

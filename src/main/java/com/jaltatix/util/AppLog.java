/*
 * Passes the message to the Android log at debug level under the caller's tag.
 */
package com.jaltatix.util;

public class AppLog {

    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}

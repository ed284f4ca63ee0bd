/*
 * Builds a map of form parameters for each web API call, starting with a method code. post sends
 * it on a new thread and hands the plain-text answer back on the main looper, so listeners can
 * touch the UI. A non-200 status, a blank answer or an IOException all become onFailure with a
 * short text, and each request ends in exactly one callback. checkVersion wraps the String
 * listener to turn the answer into a Boolean.
 */
package com.jaltatix.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.Const;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls of the PTT web API: form POSTs to the base URL in setting Const.URL, answered in plain text.
 */
public class AppAction {
    private static final String TAG = "AppAction";

    private static AppAction instance;

    private final Context context;
    /**
     * Results are posted through this handler, so callbacks run on the main thread whatever worker
     * thread produced them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AppAction(Context context) {
        this.context = context;
    }

    // One instance per application context (each Robolectric test has a new application).
    public static synchronized AppAction getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AppAction(appContext);
        }
        return instance;
    }

    public void getUsersPosition(long userId, String time, ActionCallbackListener<String> l) {
        // LinkedHashMap keeps insertion order, so the form body always lists the method first.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(Const.Params.METHOD, String.valueOf(Const.ServiceCode.USER_POSITION));
        params.put(Const.Params.USER_ID, String.valueOf(userId));
        params.put(Const.Params.TIME, time);
        post(params, l);
    }

    public void GetTrack(long userId, String startTime, String endTime, ActionCallbackListener<String> l) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(Const.Params.METHOD, String.valueOf(Const.ServiceCode.USER_TRACKING));
        params.put(Const.Params.USER_ID, String.valueOf(userId));
        // Both times go in one field as "start,end"; form encoding sends the comma as %2C.
        params.put(Const.Params.TIME, startTime + "," + endTime);
        post(params, l);
    }

    // true when the server has a newer version than appVersion (answer "1")
    public void checkVersion(String appVersion, final ActionCallbackListener<Boolean> l) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(Const.Params.METHOD, String.valueOf(Const.ServiceCode.IS_FORCE_UPDATE));
        params.put(Const.Params.APP_VERSION, appVersion);
        post(params, new ActionCallbackListener<String>() {
            @Override
            public void onSuccess(String answer) {
                // answer is never null or blank here, since post reports those as failures; " 1\n"
                // gives true and "0" gives false.
                l.onSuccess("1".equals(answer.trim()));
            }

            @Override
            public void onFailure(String errorEvent) {
                l.onFailure(errorEvent);
            }
        });
    }

    private void post(final Map<String, String> params, final ActionCallbackListener<String> l) {
        // The base URL is read once on the calling thread, so a changed setting only affects later
        // calls.
        final String url = AndroidUtil.loadSharedPreferences(context, Const.URL, Const.HOST_PTT_URL);
        // Each request gets its own new thread, with no pool and no way to cancel it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                String error = null;
                HttpURLConnection connection = null;
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // Keys and values are form-encoded as UTF-8; for example "a b&c" becomes
                        // "a+b%26c".
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    byte[] bytes = body.toString().getBytes("UTF-8");

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body length is known in advance, so it is streamed with a Content-Length
                    // header instead of being buffered.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }

                    int code = connection.getResponseCode();
                    // Any status other than 200, even another 2xx, becomes a failure such as "HTTP
                    // 204".
                    if (code != HttpURLConnection.HTTP_OK) {
                        error = "HTTP " + code;
                    } else {
                        InputStream in = connection.getInputStream();
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];
                            int n;
                            // Reads in 4 KB chunks until the end of the stream, so answers of any
                            // length are collected whole.
                            while ((n = in.read(chunk)) != -1) {
                                buffer.write(chunk, 0, n);
                            }
                            answer = new String(buffer.toByteArray(), "UTF-8");
                        } finally {
                            in.close();
                        }
                        // An answer that is only whitespace counts as a failure.
                        if (answer.trim().length() == 0) {
                            error = "empty answer";
                        }
                    }
                } catch (IOException e) {
                    // Some IOExceptions carry no message; toString then gives at least the
                    // exception class.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    if (connection != null) {
                        // Runs on every path, including errors after the connection opened.
                        connection.disconnect();
                    }
                }

                if (error != null) {
                    Log.e(TAG, "Method " + params.get(Const.Params.METHOD) + ": " + error);
                }
                final String result = answer;
                final String failure = error;
                // Exactly one of the two callbacks is posted, chosen by whether an error text was
                // set.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            l.onFailure(failure);
                        } else {
                            l.onSuccess(result);
                        }
                    }
                });
            }
        }).start();
    }
}

/*
 * Dismisses the dialog it is attached to when the saved PTT key is pressed, and leaves every other
 * key to the dialog.
 */
package com.jaltatix.listener;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jaltatix.util.AndroidUtil;

/**
 * Lets the user's own PTT key (setting CustomPTTKeyCode) close the dialog.
 */
public class MyDialogKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Context context = ((Dialog) dialog).getContext();
        // -1 when no key is saved; no key code is negative, so nothing matches then.
        int customPTTKey = AndroidUtil.loadSharedPreferences(context, "CustomPTTKeyCode", -1);
        // The key action is not checked, so both key-down and key-up events match.
        if (keyCode == customPTTKey) {
            dialog.dismiss();
            return true;
        }
        return false;
    }
}

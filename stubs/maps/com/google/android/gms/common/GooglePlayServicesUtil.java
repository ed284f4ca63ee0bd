// Stands in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (only what the app uses).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    // Nothing to resolve, so there is no error dialog.
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}

// Stands in for the Maps SDK's com.google.android.gms.maps.MapsInitializer (only what the app uses).
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    // The stand-in needs no initialization.
    public static void initialize(Context context) {
    }
}

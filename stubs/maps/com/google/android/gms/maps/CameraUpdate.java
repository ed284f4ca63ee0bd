// Stands in for the Maps SDK's com.google.android.gms.maps.CameraUpdate: one camera change, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;   // new target, or null to keep it
    final float zoom;      // new zoom, or NaN to keep it
    final float zoomBy;
    final float scrollX;   // pixels
    final float scrollY;

    CameraUpdate(LatLng target, float zoom, float zoomBy, float scrollX, float scrollY) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}

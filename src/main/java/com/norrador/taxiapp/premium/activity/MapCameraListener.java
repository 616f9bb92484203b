package com.norrador.taxiapp.premium.activity;

import com.norrador.taxiapp.common.Common;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Tracks camera changes reported through the maps callback.
 */
class MapCameraListener implements com.google.android.gms.maps.i {
    final Map map;
    private boolean firstMove;

    MapCameraListener(Map parent) {
        map = parent;
        firstMove = true;
    }

    @Override
    public void a(CameraPosition position) {
        // The mapReady flag is consumed by the first callback after it is set. setMapZoom runs
        // only on the first such callback for this listener.
        if (map.mapReady) {
            map.mapReady = false;
            map.mapZoom = position.b;

            if (firstMove) {
                firstMove = false;
                map.setMapZoom();
            }
        } else if (map.mapZoom != position.b) {
            map.mapZoom = position.b;
            map.zoomLocked = true;
            Common.logDebug("Zoom changed...");
        }
    }
}

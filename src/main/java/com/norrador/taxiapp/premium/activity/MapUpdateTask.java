package com.norrador.taxiapp.premium.activity;

import com.norrador.taxiapp.common.Common;

/**
 * Periodic map refresh. Each run starts at most one web service task and then schedules
 * refreshTask again.
 */
class MapUpdateTask implements Runnable {
    final Map map;

    MapUpdateTask(Map parent) {
        map = parent;
    }

    @Override
    public void run() {
        try {
            long now = System.currentTimeMillis();
            boolean lookupAllowed = true;
            boolean lookupDue = false;

            // Priority order: the coupon refresh (type 9), then a pending trip update (type 0),
            // then a lookup of the cabs near the selected address (type 5).
            if (map.trip != null && map.userInfo.isActivated()
                    && Common.getInstance().shouldRefresh()) {
                map.activeTask = new MapWebServiceTask(map, 9);
                map.activeTask.execute((Void) null);
            } else if (map.trip != null && map.trip.isDueForUpdate(map.fareDialogPending, true)) {
                map.tripStatusTask = new MapWebServiceTask(map, 0);
                map.tripStatusTask.execute((Void) null);
            } else {
                // A lookup needs a map, a selected address, and either no trip or an active trip
                // with no cab (cab number 0).
                if (map.googleMap == null || map.selectedAddress == null) {
                    lookupAllowed = false;
                } else if (map.trip != null && (!map.trip.isCurrent() || map.trip.getCabNbr() != 0)) {
                    lookupAllowed = false;
                }

                lookupDue = lookupAllowed;

                if (lookupAllowed) {
                    if (map.selectedAddress.hasLatitude() && map.selectedAddress.hasLongitude()
                            && map.mapData.getFleetId().length() != 0) {
                        // Throttle lookups to one every 30 seconds
                        if (map.lastLookupTime > 0 && (now - map.lastLookupTime) < 30000) {
                            lookupDue = false;
                        }
                    } else {
                        lookupDue = false;
                    }
                }

                if (lookupDue) {
                    map.lastLookupTime = now;
                    map.vehicleLookupTask = new MapWebServiceTask(map, 5);
                    map.vehicleLookupTask.execute((Void) null);
                }
            }

            // Repeats every 2000 ms whichever branch ran.
            map.handler.postDelayed(map.refreshTask, 2000);
        } catch (Exception ex) {
            Common.logError(ex, "Map.updateTask.run");
        }
    }
}

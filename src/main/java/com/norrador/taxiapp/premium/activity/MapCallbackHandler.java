/*
 * Receives address-search and location callbacks for the Map activity and moves its lookup flow
 * forward on the handler's thread. Messages are dropped once map.cancelRequested is set. what 1
 * carries a SearchResults of saved addresses: with none it starts MapWebServiceTask type 3, with
 * one it selects that address, and with several it shows a chooser. what 2 carries search results
 * that may start MapWebServiceTask type 1 or lead to a choice, a direct selection or a failure
 * dialog. what 3 reports a location fix: it either starts reverse geocoding or reports that no GPS
 * location was found.
 */
package com.norrador.taxiapp.premium.activity;

import android.location.Address;
import android.os.Handler;
import android.os.Message;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.SearchResults;

import java.lang.ref.WeakReference;
import java.util.Objects;

class MapCallbackHandler extends Handler {
    /**
     * Held weakly so queued messages do not keep the activity from being garbage collected.
     */
    private final WeakReference<Map> mapRef;

    /**
     * Class initializer.
     *
     * @param parent Activity that created the object.
     */
    MapCallbackHandler(Map parent) {
        mapRef = new WeakReference<>(parent);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            Map map = mapRef.get();

            // Once a cancel is requested every message is ignored, and the progress dialog is left
            // as it is.
            if (!map.cancelRequested) {
                switch (msg.what) {
                    case 1:
                        map.savedAddresses = (SearchResults) msg.obj;

                        // A null result is replaced with an empty SearchResults before task type 3
                        // starts, so later getCount calls have an object to work on. The dialog
                        // stays open for that task.
                        if (map.savedAddresses == null || map.savedAddresses.getCount() <= 0) {
                            if (map.savedAddresses == null) {
                                map.savedAddresses = new SearchResults();
                            }

                            map.activeTask = new MapWebServiceTask(Objects.requireNonNull(map), 3);
                            map.activeTask.execute((Void) null);
                        } else {
                            map.progressDialog.dismiss();

                            // One saved address is taken directly and finishes the flow. Two or
                            // more bring up the chooser.
                            if (map.savedAddresses.getCount() == 1) {
                                map.selectedAddress = map.savedAddresses.getAddresses().get(0);
                                map.finishMapIt();
                            } else {
                                map.showChooseAddrDlg();
                            }
                        }
                        break;

                    case 2:
                        map.savedAddresses = (SearchResults) msg.obj;

                        // Loaded or empty results hand off to task type 1 without dismissing the
                        // progress dialog.
                        if (map.savedAddresses.isLoaded() || map.savedAddresses.getCount() == 0) {
                            map.activeTask = new MapWebServiceTask(Objects.requireNonNull(map), 1);
                            map.activeTask.execute((Void) null);
                        } else if (map.savedAddresses.isSelected()) {
                            map.progressDialog.dismiss();
                            map.showChooseAddrDlg();
                        } else {
                            map.progressDialog.dismiss();

                            // When hasSingleMatch against map.street is true, the first address is
                            // used without asking.
                            if (map.savedAddresses.hasSingleMatch(map.street)) {
                                map.selectedAddress = map.savedAddresses.getAddresses().get(0);
                                map.finishMapIt();
                            } else if (map.savedAddresses.getCount() != 0 || map.returnResult) {
                                map.showChooseAddrDlg();
                            } else {
                                map.showInfoDialog(4,
                                        R.string.dlg_title_addr_lookup,
                                        R.string.dlg_msg_search_failed);
                            }
                        }
                        break;

                    case 3:
                        // A non-null object means a location was delivered. Reverse geocoding
                        // continues with the same callback while the dialog text is updated.
                        if (msg.obj != null) {
                            map.geocoder.reverseGeocode(map, map.callback);
                            map.progressDialog.updateMessage(map.getResources()
                                    .getString(R.string.dlg_msg_rev_geocode));
                        } else {
                            map.progressDialog.dismiss();
                            map.showInfoDialog(7, R.string.menu_map_find_me,
                                    R.string.dlg_msg_no_gps_loc);
                            map.geocoder.cancel();
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            Common.logError(ex, "Map.CallbackHandler.handleMessage");
        }
    }
}

/*
 * Runs one of eleven web-service requests for the Map screen as an AsyncTask, chosen by taskType.
 * requestInBackground runs on a worker thread: it reads and writes fields of the shared map (trip,
 * mapData, savedAddresses, selectedAddress, userInfo) and returns the raw response text, an empty
 * string on failure, or the marker "foundFleet". handleResult runs on the UI thread. It parses the
 * WebResponse and updates map state, the local fleet table and dialogs. Some results start another
 * task through map.activeTask: a successful site lookup starts a coupon lookup for activated
 * users, and a trip status read while a fare is pending, with no fare known yet and payment still
 * due, starts a type 7 message.
 */
package com.norrador.taxiapp.premium.activity;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.GenericResponseData;
import com.norrador.taxiapp.premium.data.LocationResponse;
import com.norrador.taxiapp.premium.data.MapMarker;
import com.norrador.taxiapp.premium.data.PaymentInfo;
import com.norrador.taxiapp.premium.data.PinKind;
import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premium.data.StopType;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.VehicleData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class MapWebServiceTask extends AsyncTask<Void, Void, Object> {
    /**
     * The screen whose fields both phases share. requestInBackground changes some of them
     * (savedAddresses, mapData, userInfo) off the UI thread before handleResult reads them.
     */
    final Map map;
    /**
     * Fixed at construction and used by all three phases. Any value outside 0 to 10 sends nothing,
     * shows no dialog and handles nothing.
     */
    private int taskType;
    /*
	0=getting trip status
	1=getting geocode by address
	2=getting places
	3=getting reverse geocode
	4=getting site and server ip from postal code
	5=getting available cabs/vehicles for passenger
	6=getting fleet info for the trip
	7=sending passenger message to driver
	8=sending passenger text message to driver
	9=getting passenger coupons
	10=paying for trip
     */
    boolean silent;
    /**
     * Stays null unless onPreExecute creates it, which is why handleResult checks it before
     * dismissing.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Used in two ways: as the message text sent by type 8, and as the search text for the type 2
     * places search.
     */
    String passengerMessage;
    /**
     * Read in both phases of type 10: its fare, tip, discount and coupon id go into the charge
     * request, and its total becomes the paid amount.
     */
    PaymentInfo paymentInfo;

    /**
     * silent defaults to true, and onPreExecute only reads it for type 9. An empty
     * passengerMessage means a places search with no search text, which is what allows the wider
     * retry. paymentInfo must be set before a type 10 task runs, or no payment request is sent.
     */
    protected MapWebServiceTask(Map map, int requestType) {
        this.map = map;
        taskType = requestType;
        silent = true;
        passengerMessage = "";
        progressDialog = null;
        paymentInfo = null;
    }

    protected String requestInBackground(Void... params) {
        // Returned as is from every path. It stays empty when a case sends nothing or the first
        // call throws.
        String json = "";
        try {
            int intStatusCode;
            String strInput;

            WSHelper wsHelper = WSHelper.getInstance();

            switch (taskType) {
                case 0:
                    json = wsHelper.getTripStatus(map.trip.getNbr(), map.trip.getServerIp());
                    break;
                case 1:
                    // Unlike type 2, type 1 keeps the existing savedAddresses object, so
                    // handleResult appends the geocode results to whatever it already holds.
                    map.savedAddresses.setSelected(false);
                    json = wsHelper.getGeocodeAddresses(map.street, map.city, map.state);
                    break;
                case 2:
                    // A fresh list is made here, so the places shown by handleResult come only
                    // from this search.
                    map.savedAddresses = new SearchResults();
                    double currentLat = 0;
                    double currentLong = 0;
                    // When the stop being chosen is a drop, the search is centred on the pickup
                    // address; otherwise it is centred on the address currently selected.
                    if (map.mapData.getStopType() == StopType.DROP) {
                        currentLat = map.pickupAddress.getLatitude();
                        currentLong = map.pickupAddress.getLongitude();
                    } else {
                        currentLat = map.selectedAddress.getLatitude();
                        currentLong = map.selectedAddress.getLongitude();
                    }
                    // first perform search with small radius
                    json = wsHelper.getPlaces(passengerMessage, currentLat, currentLong, 100);
                    // Only a non-empty first reply is examined. An empty one gets no retry and is
                    // passed on unchanged.
                    if (json.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(json);
                        intStatusCode = webResponse.getStatus();
                        if (intStatusCode == 200) {
                            strInput = webResponse.getData();
                            JSONArray ja = new JSONArray(strInput);
                            // The wider search replaces the first reply rather than merging with
                            // it. For example, 3 places with no search text gives a second search
                            // at 500, and that reply alone is shown; 3 places for a typed search
                            // keeps the first reply.
                            if (ja.length() < 5 && passengerMessage.length() == 0) {
                                // if few places found, try larger radius
                                json = wsHelper.getPlaces(passengerMessage, currentLat, currentLong, 500);
                            }
                        } else {
                            // A non-200 first reply is retried wider only for an untyped search;
                            // for a typed search the failed reply goes to handleResult, which then
                            // finds no places.
                            if (passengerMessage.length() == 0) {
                                // if the search failed, try larger radius
                                json = wsHelper.getPlaces(passengerMessage, currentLat, currentLong, 500);
                            }
                        }
                    }
                    break;
                case 3:
                    // Type 3 looks up the geocoder's last known location, not the selected
                    // address.
                    Location curLoc = map.geocoder.getLastLocation();
                    json = wsHelper.getReverseGeocode(curLoc.getLatitude(), curLoc.getLongitude());
                    break;
                case 4:
                    json = wsHelper.getSiteAndFleet(map.selectedAddress.getPostalCode());
                    if (wsHelper.isSocketClosed()) {
                        // retry once if it failed
                        json = wsHelper.getSiteAndFleet(map.selectedAddress.getPostalCode());
                    }
                    // After a retry only the second reply is parsed. A non-200 reply is left in
                    // json, and handleResult's type 4 branch turns it into a failure.
                    if (json.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(json);
                        intStatusCode = webResponse.getStatus();
                        if (intStatusCode == 200) {
                            strInput = webResponse.getData();
                            JSONObject jo = new JSONObject(strInput);
                            String siteName = jo.optString("Site");
                            if (siteName.length() > 0) {
                                // The site name and server IP are stored before the fleet check
                                // because the site fleet request below reads them back from
                                // mapData.
                                map.mapData.setSiteName(siteName);
                                String serverIp = jo.optString("ServerIP");
                                map.mapData.setServerIp(serverIp);
                                JSONObject jsonFleet = jo.getJSONObject("Fleet");
                                Fleet fleet = Fleet.fromJson(jsonFleet);
                                // A fleet with an id is inserted or updated by id. The marker
                                // "foundFleet" then replaces the response, because handleResult
                                // checks for that exact string and skips parsing.
                                if (fleet.getId().length() > 0) {
                                    DbAdapter db = DbAdapter.getInstance(map.getApplicationContext());
                                    db.open();
                                    // A null from getFleet means the id is not stored yet, so it
                                    // is added rather than updated.
                                    if (db.getFleet(fleet.getId()) == null) {
                                        db.addFleet(fleet);
                                    } else {
                                        db.updateFleet(fleet);
                                    }
                                    db.close();
                                    // mapData gets the fleet id here on the worker thread, because
                                    // the "foundFleet" marker skips the parsing in handleResult.
                                    map.mapData.setFleetId(fleet.getId());
                                    json = "foundFleet";
                                } else {
                                    // With no fleet id in the site response, the fleet list for
                                    // the site is fetched instead. handleResult parses that
                                    // response with Common.parseFleets.
                                    json = wsHelper.getSiteFleet(map.mapData.getServerIp(), map.mapData.getSiteName(), map.selectedAddress.getPostalCode());
                                    if (wsHelper.isSocketClosed()) {
                                        // retry once if it failed
                                        json = wsHelper.getSiteFleet(map.mapData.getServerIp(), map.mapData.getSiteName(), map.selectedAddress.getPostalCode());
                                    }
                                }
                            } else {
                                // An empty site name is turned into an empty result, so
                                // handleResult takes the failure path and clears the site name and
                                // fleet id.
                                json = "";
                            }
                        }
                    }
                    break;
                case 5:
                    // Asks for vehicles near the selected address, using the fleet id and server
                    // IP held in mapData.
                    json = wsHelper.getAvailVehicles(map.mapData.getFleetId(), map.selectedAddress.getPostalCode(), map.selectedAddress.getLatitude(), map.selectedAddress.getLongitude(), -1, map.mapData.getServerIp());
                    break;
                case 6:
                    json = wsHelper.getFleetInfo(map.trip.getFleetId(), map.trip.getServerIp());
                    break;
                case 7:
                    // Sends a fixed text to the driver of the current trip. handleResult only logs
                    // a failure and shows the user nothing.
                    json = wsHelper.sendDriverMsg(map.trip.getNbr(), "4MyCabFare", map.trip.getServerIp());
                    break;
                case 8:
                    // The typed text is sent with a fixed prefix, for example "(Passenger
                    // Message): running late".
                    json = wsHelper.sendDriverMsg(map.trip.getNbr(), "(Passenger Message): " + passengerMessage, map.trip.getServerIp());
                    break;
                case 9:
                    // An activation time of 0 means it was never set. The first coupon lookup
                    // stores the current time in milliseconds and saves the user before sending
                    // the request.
                    if (map.userInfo.getActivatedDt() == 0) {
                        DbAdapter db = DbAdapter.getInstance(map.getApplicationContext());
                        db.open();
                        map.userInfo.setActivatedDt(Calendar.getInstance().getTimeInMillis());
                        db.updateUserInfo(map.userInfo);
                        db.close();
                    }
                    json = wsHelper.getCoupons(map.userInfo, map.mapData.getFleetId(), map.mapData.getSiteName(), map.mapData.getServerIp());
                    break;
                case 10:
                    // With no paymentInfo nothing is sent and json stays empty, so handleResult
                    // does nothing for this type.
                    if (paymentInfo != null) {
                        json = wsHelper.chargeCustCreateCCTrans(map.trip.getNbr(), paymentInfo.getFare(), paymentInfo.getTip(), paymentInfo.getDiscount(), paymentInfo.getCouponId(), map.trip.getServerIp());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception returns json as it stood at that moment, which may already hold a
            // reply from an earlier call in the same case.
            Common.logError(e, "Map.WebServiceTask.doInBackground");
        }

        return json;
    }

    /**
     * Runs on the UI thread. This task's own progressDialog exists only for types 8, 10, and 9
     * when silent is false; the other types use map.progressDialog. Exceptions are logged
     * and the rest of the handling is skipped.
     */
    protected void handleResult(String result) {
        try {
            // Read only by the type 4 branch, where each failure path sets it.
            boolean callFailed = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            switch (taskType) {
                case 0: // getting trip status
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strStatus = webResponse.getData();

                            TripStatusData tripStatus = TripStatusData.parse(strStatus);
                            // The status is applied to the current trip first, so both branches
                            // below work from the updated trip.
                            map.trip.applyStatus(tripStatus);

                            if (map.trip.hasTripNumber() && tripStatus.getNewTripNumber() > 0) {
                                // a new trip number was assigned, so copy the trip to it
                                map.copyToNewTrip(tripStatus.getNewTripNumber());
                            } else {
                                map.updateTripStatus(true, true);
                            }
                            // The map data fleet id is taken from the trip every time a status
                            // is read.
                            map.mapData.setFleetId(map.trip.getFleetId());
                            // While a fare is awaited, each status reply goes on to payment once a
                            // fare is known, or sends a type 7 message if payment is still due. If
                            // neither holds, the flag stays set and nothing happens until the next
                            // status reply.
                            if (map.fareDialogPending) {
                                if (map.trip.getFare() > 0) {
                                    // trip fare is known, so go on to payment
                                    map.progressDialog.dismiss();
                                    map.fareDialogPending = false;
                                    map.payFare();
                                } else if (map.trip.isPaymentDue()) {
                                    // fare not known yet, request it again
                                    map.activeTask = new MapWebServiceTask(map, 7);
                                    // The chained task replaces map.activeTask, so the map holds
                                    // the newest task. execute receives one null Void argument.
                                    map.activeTask.execute(new Void[]{null});
                                }
                            }
                        }
                    }
                    break;
                case 1: // getting geocode by address
                    // Types 1 to 3 dismiss the map's dialog first, whatever the reply.
                    map.progressDialog.dismiss();
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strResults = webResponse.getData();
                            JSONArray ja = new JSONArray(strResults);
                            final int numResults = ja.length();
                            LocationResponse locationResponse;
                            Address address;
                            // Entries for which LocationResponse.fromJson returns null are
                            // skipped. The second address line joins city, state and postal code
                            // as "City, ST 12345".
                            for (int i = 0; i < numResults; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                locationResponse = LocationResponse.fromJson(jo);
                                if (locationResponse != null) {
                                    address = new Address(Locale.US);
                                    address.setAddressLine(0, locationResponse.getStreet());
                                    address.setAddressLine(1, locationResponse.getCity() + ", " + locationResponse.getState() + " " + locationResponse.getPostalCode());
                                    address.setPostalCode(locationResponse.getPostalCode());
                                    address.setLatitude(locationResponse.getLatitude());
                                    address.setLongitude(locationResponse.getLongitude());
                                    address.setFeatureName(locationResponse.getName());
                                    map.savedAddresses.addAddress(address);
                                }
                            }
                        }
                    }
                    // When hasSingleMatch holds for the typed street, the first address is taken
                    // and mapping finishes with no chooser. With no results the info dialog
                    // appears only if returnResult is false; with returnResult true the chooser
                    // opens even when empty.
                    if (map.savedAddresses.hasSingleMatch(map.street)) {
                        map.selectedAddress = map.savedAddresses.getAddresses().get(0);
                        map.finishMapIt();
                    } else {
                        if (map.savedAddresses.getCount() == 0 && (!map.returnResult)) {
                            map.showInfoDialog(4, R.string.dlg_title_addr_lookup, R.string.dlg_msg_search_failed);
                        } else {
                            map.showChooseAddrDlg();
                        }
                    }
                    break;
                case 2: // getting places
                    map.progressDialog.dismiss();
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strResults = webResponse.getData();
                            JSONArray ja = new JSONArray(strResults);
                            final int numResults = ja.length();
                            LocationResponse locationResponse;
                            Address address;
                            for (int i = 0; i < numResults; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                locationResponse = LocationResponse.fromJson(jo);
                                if (locationResponse != null) {
                                    address = new Address(Locale.US);
                                    address.setAddressLine(0, locationResponse.getStreet());
                                    address.setAddressLine(1, locationResponse.getCity() + ", " + locationResponse.getState() + " " + locationResponse.getPostalCode());
                                    address.setPostalCode(locationResponse.getPostalCode());
                                    address.setLatitude(locationResponse.getLatitude());
                                    address.setLongitude(locationResponse.getLongitude());
                                    address.setFeatureName(locationResponse.getName());
                                    map.savedAddresses.addAddress(address);
                                }
                            }
                        }
                    }
                    // Places are never picked automatically: even a single place opens the
                    // chooser, unlike type 3.
                    if (map.savedAddresses.getCount() == 0) {
                        map.showInfoDialog(8, R.string.dlg_title_place_lookup, R.string.dlg_msg_no_places);
                    } else {
                        map.showChooseAddrDlg();
                    }
                    break;
                case 3: // getting reverse geocode
                    map.progressDialog.dismiss();
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strResults = webResponse.getData();
                            JSONArray ja = new JSONArray(strResults);
                            final int numResults = ja.length();
                            LocationResponse locationResponse;
                            Address address;
                            for (int i = 0; i < numResults; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                locationResponse = LocationResponse.fromJson(jo);
                                if (locationResponse != null) {
                                    address = new Address(Locale.US);
                                    address.setAddressLine(0, locationResponse.getStreet());
                                    address.setAddressLine(1, locationResponse.getCity() + ", " + locationResponse.getState() + " " + locationResponse.getPostalCode());
                                    address.setPostalCode(locationResponse.getPostalCode());
                                    address.setLatitude(locationResponse.getLatitude());
                                    address.setLongitude(locationResponse.getLongitude());
                                    address.setFeatureName(locationResponse.getName());
                                    map.savedAddresses.addAddress(address);
                                }
                            }
                        }
                    }
                    if (map.savedAddresses.getCount() == 0) {
                        map.showInfoDialog(8, R.string.dlg_title_addr_lookup, R.string.dlg_msg_no_addr);
                    } else {
                        // Exactly one reverse-geocode result is taken as the selection directly.
                        if (map.savedAddresses.getCount() == 1) {
                            map.selectedAddress = map.savedAddresses.getAddresses().get(0);
                            map.finishMapIt();
                        } else {
                            map.showChooseAddrDlg();
                        }
                    }
                    break;
                case 4: // getting site and server ip from postal code
                    if (result.length() > 0) {
                        // The marker is checked before parsing because "foundFleet" is not a
                        // WebResponse; the fleet id was already stored in the worker phase.
                        if (result.equals("foundFleet")) {
                            callFailed = false;
                        } else {
                            WebResponse webResponse = WebResponse.parseResponse(result);
                            int statusCode = webResponse.getStatus();
                            if (statusCode == 200) {
                                String strResults = webResponse.getData();
                                ArrayList<Fleet> fleets = Common.parseFleets(strResults);
                                // if there are any fleets found, add them to the database
                                if (fleets.size() > 0) {
                                    DbAdapter db = DbAdapter.getInstance(map.getApplicationContext());
                                    db.open();
                                    ArrayList<Fleet> fleetList = db.getFleets();
                                    // Each parsed fleet is matched against the stored list by
                                    // Fleet's equals, then updated or added.
                                    for (Fleet f : fleets) {
                                        if (fleetList.contains(f)) {
                                            db.updateFleet(f);
                                        } else {
                                            db.addFleet(f);
                                        }
                                    }
                                    db.close();
                                    // the first fleet must match the configured region fleet, if any
                                    String regionFleet = Common.getRegionCode();
                                    if (regionFleet != null) {
                                        // All fleets are stored before this check, even when it
                                        // fails. For example, with region code R and parsed fleets
                                        // [A, R], the first is A, so the lookup fails and the site
                                        // name and fleet id are cleared.
                                        if (!fleets.get(0).getId().equals(regionFleet)) {
                                            // they do not match so call failed
                                            callFailed = true;
                                        }
                                    }
                                    if (!callFailed) {
                                        map.mapData.setFleetId(fleets.get(0).getId());
                                        map.lastLookupTime = 0; // expire time of last lookup
                                    }
                                } else {
                                    callFailed = true;
                                }
                            } else {
                                callFailed = true;
                            }
                        }
                    } else {
                        callFailed = true;
                    }
                    // Only the failure path dismisses map.progressDialog here. It also clears the
                    // site name and fleet id, so later calls do not use a partial lookup.
                    if (callFailed) {
                        map.progressDialog.dismiss();
                        map.mapData.setSiteName("");
                        map.mapData.setFleetId("");
                    } else {
                        // get coupons for the user if needed
                        if (map.userInfo.isActivated()) {
                            // The coupon task keeps silent at its default of true, so it shows no
                            // progress dialog of its own.
                            map.activeTask = new MapWebServiceTask(map, 9);
                            map.activeTask.execute(new Void[]{null});
                        }
                    }
                    break;
                case 5: // getting available cabs/vehicles for passenger
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            // Only a 200 reply stops the location service and redraws markers. A
                            // non-200 reply changes nothing and dismisses no dialog.
                            map.stopLocationService();
                            String strVehicles = webResponse.getData();
                            JSONArray ja = new JSONArray(strVehicles);
                            // The cabs of this lookup replace those of the last one.
                            map.clearCabMarkers();
                            int iTotalVehicles = ja.length();
                            VehicleData vehicleData;
                            for (int i = 0; i < iTotalVehicles; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                vehicleData = VehicleData.parse(jo);
                                MapMarker mapMarker = new MapMarker(vehicleData.getDisplayLabel(),
                                        vehicleData.getVehStatus(), vehicleData.getLatitude(),
                                        vehicleData.getLongitude(), PinKind.CAB);
                                // Each vehicle becomes a cab marker, with its direction as the
                                // heading and its type and fleet as the category.
                                mapMarker.setHeading(vehicleData.getDirection());
                                mapMarker.setAccuracy(vehicleData.getSpeed());
                                mapMarker.setCategory(vehicleData.getVehType(), vehicleData.getFleetId());
                                map.addMapMarker(mapMarker, false);
                            }
                            if (ja.length() > 0) {
                                if ((map.progressDialog != null) && !map.progressDialog.isVisible()) {
                                    map.progressDialog.dismiss();
                                }
                                // only zoom to the markers if the zoom is unlocked
                                if (!map.zoomLocked) {
                                    map.setMapZoom();
                                }
                            } else {
                                // An empty vehicle list during a pending pickup is tried twice.
                                // The first empty reply sets locationFixed and zeroes
                                // lastLookupTime to force another lookup. Only a second empty
                                // reply, with locationFixed already true, shows the no-vehicles
                                // dialog and clears pickupPending.
                                if (map.pickupPending) {
                                    if (map.locationFixed) {
                                        if ((map.progressDialog != null) && !map.progressDialog.isVisible()) {
                                            map.progressDialog.dismiss();
                                        }
                                        map.pickupPending = false;
                                        // The wording of the no-vehicles dialog depends on
                                        // Common.isCarService.
                                        if (Common.isCarService()) {
                                            map.showInfoDialog(15, R.string.dlg_title_no_cars, R.string.dlg_msg_no_cars);
                                        } else {
                                            map.showInfoDialog(15, R.string.dlg_title_no_cabs, R.string.dlg_msg_no_cabs);
                                        }
                                    } else {
                                        map.locationFixed = true;
                                        map.lastLookupTime = 0; // force another lookup
                                    }
                                } else {
                                    if ((map.progressDialog != null) && !map.progressDialog.isVisible()) {
                                        map.progressDialog.dismiss();
                                    }
                                }
                            }
                        }
                    } else {
                        if ((map.progressDialog != null) && !map.progressDialog.isVisible()) {
                            map.progressDialog.dismiss();
                        }
                    }
                    break;
                case 6: // getting fleet info for the trip
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strResults = webResponse.getData();
                            ArrayList<Fleet> fleets = Common.parseFleets(strResults);
                            // Unlike type 4 there is no region check, and the first fleet always
                            // becomes the mapData fleet. An empty list changes nothing.
                            if (fleets.size() > 0) {
                                DbAdapter db = DbAdapter.getInstance(map.getApplicationContext());
                                db.open();
                                ArrayList<Fleet> fleetList = db.getFleets();
                                for (Fleet f : fleets) {
                                    if (fleetList.contains(f)) {
                                        db.updateFleet(f);
                                    } else {
                                        db.addFleet(f);
                                    }
                                }
                                db.close();
                                map.mapData.setFleetId(fleets.get(0).getId());
                            }
                        }
                    }
                    break;
                case 7: // sending passenger message to driver
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            GenericResponseData data = GenericResponseData.parse(webResponse.getData());
                            // Only a 200 reply that reports failure is logged. Empty or non-200
                            // replies pass silently.
                            if (!data.isSuccess()) {
                                Common.logMessage("Send driver msg failed:" + data.getErrorMessage());
                            }
                        }
                    }
                    break;
                case 8: // sending passenger text message to driver
                    // An empty result shows no dialog at all. A non-200 reply and a reply that
                    // reports failure both show the "not sent" message.
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            GenericResponseData data = GenericResponseData.parse(webResponse.getData());
                            if (data.isSuccess()) {
                                map.showInfoDialog(-1, R.string.btn_msg_to_driver, R.string.dlg_msg_message_sent);
                            } else {
                                map.showInfoDialog(-1, R.string.btn_msg_to_driver, R.string.dlg_msg_message_not_sent);
                            }
                        } else {
                            map.showInfoDialog(-1, R.string.btn_msg_to_driver, R.string.dlg_msg_message_not_sent);
                        }
                    }
                    break;
                case 9: // getting passenger coupons
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strResults = webResponse.getData();
                            // Only a 200 reply reaches loadCoupons, which receives the data on the
                            // shared Common instance.
                            Common.getInstance().loadCoupons(strResults, true);
                        }
                    }
                    break;
                case 10: // paying for trip
                    if (result.length() > 0) {
                        WebResponse webResponse = WebResponse.parseResponse(result);
                        int statusCode = webResponse.getStatus();
                        if (statusCode == 200) {
                            String strResults = webResponse.getData();
                            GenericResponseData data = GenericResponseData.parse(strResults);
                            if (data.isSuccess()) {
                                // paymentInfo is non-null here, because without it no request was
                                // sent and the result is empty. For example, a total of 12.50 is
                                // stored as 12.50, and a total of 0 is stored as 0.001.
                                if (paymentInfo.getTotal() > 0) {
                                    map.trip.setPaid(paymentInfo.getTotal());
                                } else {
                                    map.trip.setPaid(0.001); // mark as paid even for a zero total
                                }
                                map.updateTripStatus(true, false);
                                map.showInfoDialog(11, R.string.dlg_title_sucess, R.string.dlg_msg_fare_paid);
                            } else {
                                MessageDialog dlg = MessageDialog.newInstance(12, false);
                                dlg.setMessage(data.getErrorMessage());
                                dlg.setTitle("Charge Failed");
                                dlg.show(map.getSupportFragmentManager(), "dlg_failed");
                            }
                        } else {
                            // A non-200 reply shows a fixed server-error message. An empty result
                            // shows no dialog.
                            MessageDialog dlg = MessageDialog.newInstance(12, false);
                            dlg.setMessage("An error occurred on the web server. Please try again later.");
                            dlg.setTitle("Charge Failed");
                            dlg.show(map.getSupportFragmentManager(), "dlg_failed");
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Common.logError(e, "Map.WebServiceTask.onPostExecute");
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return requestInBackground(params);
    }

    @Override
    protected void onCancelled() {
        // For a cancelled task AsyncTask calls this instead of onPostExecute, so handleResult does
        // not run.
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground always returns the String from requestInBackground, so this cast holds.
        handleResult((String) result);
    }

    /**
     * Types 8 and 10 always show this task's own progress dialog. Type 9 shows one only when
     * silent is false. All other types rely on map.progressDialog.
     */
    @Override
    protected void onPreExecute() {
        if (taskType == 8) {
            // Types 8, 9 and 10 show their dialog under the tag "dlg_progress" on the map's
            // fragment manager; handleResult dismisses it when the task finishes.
            progressDialog = ProgressDialogFragment.newInstance(20);
            progressDialog.setMessageText("Sending message to driver...");
            progressDialog.setCentered(false);
            progressDialog.show(map.getSupportFragmentManager(), "dlg_progress");
        } else if (taskType == 9) {
            if (!silent) {
                progressDialog = ProgressDialogFragment.newInstance(20);
                progressDialog.setMessageText("Checking for coupons...");
                progressDialog.setCentered(false);
                progressDialog.show(map.getSupportFragmentManager(), "dlg_progress");
            }
        } else if (taskType == 10) {
            progressDialog = ProgressDialogFragment.newInstance(20);
            progressDialog.setMessageText("Paying for trip...");
            progressDialog.setCentered(false);
            progressDialog.show(map.getSupportFragmentManager(), "dlg_progress");
        }
    }
}

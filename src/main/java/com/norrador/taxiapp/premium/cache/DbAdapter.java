/*
 * Keeps the taxi app's trips, fleets, recent addresses and user record in a local SQLite database,
 * and converts between cursor rows and the data objects. Callers get one shared instance from
 * getInstance and must call open() before any instance method, because those methods use the db
 * field that open() fills. Reads copy columns into Trip, Fleet, UserInfo and RecentAddress
 * objects, and writes build ContentValues from their getters. Most methods catch their own
 * exceptions and report them through Common.logError, so a failure shows up as a null, default or
 * partly filled result rather than a thrown error. getTrips also trims the Trips table down to the
 * ten trips with the latest due dates.
 */
package com.norrador.taxiapp.premium.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.RecentAddress;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class DbAdapter {
	/**
	 * Lazily created shared instance; it keeps whatever Context was passed on the first call, and
	 * later contexts are ignored.
	 */
	private static DbAdapter instance;
	/**
	 * Null until open() runs; every instance method that touches the database reads this field.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	
	/**
	 * Creates the adapter only on the first call and returns the same object afterwards, which
	 * does not yet have an open database.
	 */
	public static DbAdapter getInstance(Context pContext){
		if(instance==null)
			instance = new DbAdapter(pContext);
		return instance;
	}
	
	/**
	 * If the helper constructor throws, the error is only logged and dbHelper stays null, so a
	 * later open() or close() would then fail.
	 */
	private DbAdapter(Context pContext) {
		try {
			this.dbHelper = new DatabaseHelper(this, pContext);
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.DBAdapter");
		}		
	}
	
	/**
	 * Copies one Trip row at the cursor's current position into the given object. A missing column
	 * makes getColumnIndex return -1 and the getter throw, and the catch leaves the trip filled
	 * only up to that column.
	 */
	private void populateTrip(Cursor cursor, Trip trip){
		try {
			trip.setNbr(cursor.getInt(cursor.getColumnIndex("trp_nbr")));
			trip.setName(cursor.getString(cursor.getColumnIndex("trp_name")));
			trip.setPhone(cursor.getString(cursor.getColumnIndex("trp_phone")));
			trip.setSite(cursor.getString(cursor.getColumnIndex("trp_site")));
			trip.setServerIp(cursor.getString(cursor.getColumnIndex("trp_server_ip")));
			trip.setPkupStreet(cursor.getString(cursor.getColumnIndex("trp_pkup_street")));
			trip.setPkupCityState(cursor.getString(cursor.getColumnIndex("trp_pkup_city_state")));
			trip.setPkupZip(cursor.getString(cursor.getColumnIndex("trp_pkup_zip")));
			trip.setDropStreet(cursor.getString(cursor.getColumnIndex("trp_drop_street")));
			trip.setDropCityState(cursor.getString(cursor.getColumnIndex("trp_drop_city_state")));
			trip.setFleetId(cursor.getString(cursor.getColumnIndex("trp_fleet_id")));						
			trip.setBookDt(cursor.getLong(cursor.getColumnIndex("trp_book_dt")));
			trip.setDueDt(cursor.getLong(cursor.getColumnIndex("trp_due_dt")));
			trip.setLastUpdateDt(cursor.getLong(cursor.getColumnIndex("trp_last_update_dt")));
			trip.setNotes(cursor.getString(cursor.getColumnIndex("trp_notes")));
			trip.setStatus(cursor.getString(cursor.getColumnIndex("trp_status")));
			trip.setUpdateFreq(cursor.getInt(cursor.getColumnIndex("trp_update_freq")));
			trip.setCost(cursor.getDouble(cursor.getColumnIndex("trp_cost")));
			trip.setFare(cursor.getDouble(cursor.getColumnIndex("trp_fare")));
			trip.setPaid(cursor.getDouble(cursor.getColumnIndex("trp_paid")));
			trip.setBookingFee(cursor.getDouble(cursor.getColumnIndex("trp_booking_fee")));
			// Completion is stored as an integer, so any positive value reads as true.
			trip.setComplete(cursor.getInt(cursor.getColumnIndex("trp_complete")) > 0);
			// Coordinates are kept as whole integers in both the table and the Trip object.
			trip.setPkupLat(cursor.getInt(cursor.getColumnIndex("trp_pkup_lat")));
			trip.setPkupLon(cursor.getInt(cursor.getColumnIndex("trp_pkup_lon")));
			trip.setDropLat(cursor.getInt(cursor.getColumnIndex("trp_drop_lat")));
			trip.setDropLon(cursor.getInt(cursor.getColumnIndex("trp_drop_lon")));
			trip.setCabNbr(cursor.getInt(cursor.getColumnIndex("trp_cab_nbr")));
			trip.setCabLat(cursor.getInt(cursor.getColumnIndex("trp_cab_lat")));
			trip.setCabLon(cursor.getInt(cursor.getColumnIndex("trp_cab_lon")));
			trip.setCabDirection(cursor.getInt(cursor.getColumnIndex("trp_cab_direction")));
			trip.setCabSpeed(cursor.getInt(cursor.getColumnIndex("trp_cab_speed")));
			trip.setCabType(cursor.getInt(cursor.getColumnIndex("trp_cab_type")));
			trip.setCabDispTxt(cursor.getString(cursor.getColumnIndex("trp_cab_disp_txt")));
			trip.setCabEta(cursor.getString(cursor.getColumnIndex("trp_cab_eta")));
			trip.setDriverRating(cursor.getInt(cursor.getColumnIndex("trp_driver_rating")));
			trip.setTransId(cursor.getString(cursor.getColumnIndex("trp_trans_id")));
			trip.setNbrPax(cursor.getInt(cursor.getColumnIndex("trp_nbr_pax")));
		} catch(Exception e){
			Common.logError(e, "DBAdapter.populateTripData");
		}
	}
	
	/**
	 * Copies the current Fleet row into an already constructed Fleet; the id is not set here
	 * because callers pass it to the Fleet constructor.
	 */
	private void populateFleet(Cursor cursor, Fleet fleet){
		try {
			fleet.setName(cursor.getString(cursor.getColumnIndex("fl_name")));
			fleet.setPhone(cursor.getString(cursor.getColumnIndex("fl_phone")));
			fleet.setUrl(cursor.getString(cursor.getColumnIndex("fl_url")));
			fleet.setDesc(cursor.getString(cursor.getColumnIndex("fl_desc")));
			// A null merchant id throws on trim(), and the catch then skips the flags and fee
			// columns that follow.
			fleet.setMerchantId(cursor.getString(cursor.getColumnIndex("fl_merchant_id")).trim());
			// The flags are only ever switched on here; a zero column leaves whatever default the
			// Fleet object already holds.
			if (cursor.getInt(cursor.getColumnIndex("fl_can_book")) != 0) fleet.setCanBook(true);
			if (cursor.getInt(cursor.getColumnIndex("fl_is_default")) != 0) fleet.setIsDefault(true);
			if (cursor.getInt(cursor.getColumnIndex("fl_get_rating")) != 0) fleet.setGetRating(true);
			fleet.setBookingFee(cursor.getDouble(cursor.getColumnIndex("fl_booking_fee")));
			fleet.setNoshowFee(cursor.getDouble(cursor.getColumnIndex("fl_noshow_fee")));
			fleet.setTransFeeAmt(cursor.getDouble(cursor.getColumnIndex("fl_trans_fee_amt")));
			fleet.setTransFeePerc(cursor.getDouble(cursor.getColumnIndex("fl_trans_fee_perc")));
			fleet.setTipPercent(cursor.getDouble(cursor.getColumnIndex("fl_tip_percent")));
		} catch(Exception e){
			Common.logError(e, "DBAdapter.populateFleetData");
		}
	}
	
	/**
	 * Static and given the database explicitly, so it writes to any open SQLiteDatabase and not
	 * only this adapter's field. It writes every Trip column, including the ones updateTrip leaves
	 * untouched.
	 */
	public static void insertTrip(Trip pTrip, SQLiteDatabase pDb){
		ContentValues iVals = new ContentValues();		
		try {
			iVals.put("trp_nbr", pTrip.getNbr());
			iVals.put("trp_name", pTrip.getName());
			iVals.put("trp_phone", pTrip.getPhone());
			iVals.put("trp_site", pTrip.getSite());
			iVals.put("trp_server_ip", pTrip.getServerIp());
			iVals.put("trp_pkup_street", pTrip.getPkupStreet());
			iVals.put("trp_pkup_city_state", pTrip.getPkupCityState());
			iVals.put("trp_pkup_zip", pTrip.getPkupZip());
			iVals.put("trp_drop_street", pTrip.getDropStreet());
			iVals.put("trp_drop_city_state", pTrip.getDropCityState());
			iVals.put("trp_fleet_id", pTrip.getFleetId());
			iVals.put("trp_pkup_lat", pTrip.getPkupLat());
			iVals.put("trp_pkup_lon", pTrip.getPkupLon());
			iVals.put("trp_drop_lat", pTrip.getDropLat());
			iVals.put("trp_drop_lon", pTrip.getDropLon());
			iVals.put("trp_book_dt", pTrip.getBookDt());
			iVals.put("trp_due_dt", pTrip.getDueDt());
			iVals.put("trp_last_update_dt", pTrip.getLastUpdateDt());
			iVals.put("trp_notes", pTrip.getNotes());
			iVals.put("trp_status", pTrip.getStatus());
			iVals.put("trp_update_freq", pTrip.getUpdateFreq());
			iVals.put("trp_cost", pTrip.getCost());
			iVals.put("trp_fare", pTrip.getFare());
			iVals.put("trp_paid", pTrip.getPaid());
			iVals.put("trp_booking_fee", pTrip.getBookingFee());
			// ContentValues stores the boolean as 1 or 0, which populateTrip reads back with its
			// greater-than-zero test.
			iVals.put("trp_complete", pTrip.isComplete());
			iVals.put("trp_cab_nbr", pTrip.getCabNbr());
			iVals.put("trp_cab_lat", pTrip.getCabLat());
			iVals.put("trp_cab_lon", pTrip.getCabLon());
			iVals.put("trp_cab_direction", pTrip.getCabDirection());
			iVals.put("trp_cab_speed", pTrip.getCabSpeed());
			iVals.put("trp_cab_type", pTrip.getCabType());
			iVals.put("trp_cab_disp_txt", pTrip.getCabDispTxt());
			iVals.put("trp_cab_eta", pTrip.getCabEta());
			iVals.put("trp_driver_rating", pTrip.getDriverRating());
			iVals.put("trp_trans_id", pTrip.getTransId());
			iVals.put("trp_nbr_pax", pTrip.getNbrPax());
			// SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, so a
			// rejected row is not logged here.
			pDb.insert("Trips", null, iVals);
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.addTrip(trip, db)");
		}
	}
	
	/**
	 * Removes the row or rows whose trip number equals the key. The int goes into the SQL text
	 * through %d, for example key 42 gives "DELETE FROM Trips WHERE trp_nbr = 42".
	 */
	public void deleteTrip(int pKey) {
		try {
			String query= String.format("DELETE FROM %s WHERE %s", 
				"Trips", 
				String.format("%s = %d", "trp_nbr", pKey));
			db.execSQL(query);
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.deleteTrip");
		}
	}
	
	/**
	 * Writes through the static insertTrip using this adapter's database, so open() must have been
	 * called first.
	 */
	public void addTrip(Trip pTrip) {
		insertTrip(pTrip, db);
	}
	
	/**
	 * Moves a stored trip to a new number by inserting a renumbered copy and then deleting the row
	 * under the old number. The caller's Trip object is changed in place: after the call it
	 * carries the new number and whatever prepareNewTrip sets. The old number is saved first
	 * because setNbr overwrites it before the delete. insertTrip logs its own failures, so the
	 * delete still runs even when the insert did not succeed.
	 */
	public void copyToNewTrip(Trip pTrip, int pNewNbr){
		try {
			int iOldTripNbr = pTrip.getNbr();
			pTrip.setNbr(pNewNbr);
			pTrip.prepareNewTrip();
			addTrip(pTrip);
			deleteTrip(iOldTripNbr);
		} catch(Exception e){
			Common.logError(e, "DBAdapter.copyToNewTrip");
		}
	}

	// Overwrites the stored user row; no new row is inserted.
	public static void updateUserInfo(UserInfo pUser, SQLiteDatabase pDb){
		try {
			ContentValues iVals = new ContentValues();
			iVals.put("user_id", pUser.getId());
			iVals.put("user_first_name", pUser.getFirstName());
			iVals.put("user_last_name", pUser.getLastName());
			iVals.put("user_phone", pUser.getPhone());
			iVals.put("user_email", pUser.getEmail());
			iVals.put("user_cc_nbr", pUser.getCcNbr());
			iVals.put("user_cc_type", pUser.getCcType());
			iVals.put("user_activated", pUser.isActivated());
			iVals.put("user_opted_out", pUser.isOptedOut());
			iVals.put("user_tos_accepted", pUser.isTosAccepted());
			iVals.put("user_activated_dt", pUser.getActivatedDt());
			// With a null where clause the update applies to every row in userInfo, and an empty
			// table gets nothing written.
			pDb.update("userInfo", iVals, null, null);
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.updateLocationInfo(user, db)");
		}
	}
	
	/**
	 * Instance form that passes this adapter's database to the static overload.
	 */
	public void updateUserInfo(UserInfo pUser) {
		updateUserInfo(pUser, db);
	}
	
	/**
	 * Inserts a new Fleet row including its id; existing fleets are changed through updateFleet
	 * instead.
	 */
	public void addFleet(Fleet pFleet) {
		try {
			ContentValues iVals = new ContentValues();
			iVals.put("fl_id", pFleet.getId());	
			iVals.put("fl_name", pFleet.getName());
			iVals.put("fl_phone", pFleet.getPhone());
			iVals.put("fl_url", pFleet.getUrl());
			iVals.put("fl_desc", pFleet.getDesc());
			iVals.put("fl_merchant_id", pFleet.getMerchantId());
			iVals.put("fl_can_book", pFleet.isCanBook());
			iVals.put("fl_is_default", pFleet.isDefault());
			iVals.put("fl_get_rating", pFleet.isGetRating());
			iVals.put("fl_booking_fee", pFleet.getBookingFee());
			iVals.put("fl_noshow_fee", pFleet.getNoshowFee());
			iVals.put("fl_trans_fee_amt", pFleet.getTransFeeAmt());
			iVals.put("fl_trans_fee_perc", pFleet.getTransFeePerc());
			iVals.put("fl_tip_percent", pFleet.getTipPercent());
			db.insert("Fleets", null, iVals);
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.addFleet");
		}
	}
	
	/**
	 * Stores the address as JSON text together with its timestamp and use count.
	 */
	public void addRecentAddress(RecentAddress pAddr) {
		try {
			ContentValues iVals = new ContentValues();
			iVals.put("addr_dt", pAddr.getTimestamp());
			iVals.put("addr_use_count", pAddr.getUseCount());
			iVals.put("addr_json", pAddr.toJson().toString());
			// The row id returned by insert becomes the address key that updateRecentAddress later
			// matches against addr_id. A failed insert sets the key to -1.
			pAddr.setKey(db.insert("RecentAddresses", null, iVals));
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.addRecentAddr");
		}
	}

	/**
	 * Returns the first row with the given trip number, or null when there is no such row or the
	 * query throws. The cursor is closed in finally on both paths.
	 */
	public Trip getTrip(int pTripNbr) {
		Cursor cursor = null;
		Trip trip = null;
		try {
			String query= String.format("SELECT * FROM %s WHERE %s = %d", 
					"Trips", "trp_nbr", pTripNbr);
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					trip = new Trip();
					populateTrip(cursor, trip);
				}
				else {
					trip = null;
				}
			}
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.getTripInfo");
		} finally {
			if (cursor != null)
				cursor.close();
		}		
		return trip;
	}
	
	/**
	 * Never returns null. With an empty table or an error the caller gets a UserInfo with its
	 * constructor defaults, and only the first row is ever read.
	 */
	public UserInfo getUserInfo() {
		Cursor cursor = null;
		UserInfo userInfo = new UserInfo();
		try {
			String query= String.format("SELECT * FROM %s", "userInfo");
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					userInfo.setId(cursor.getString(cursor.getColumnIndex("user_id")));
					userInfo.setFirstName(cursor.getString(cursor.getColumnIndex("user_first_name")));
					userInfo.setLastName(cursor.getString(cursor.getColumnIndex("user_last_name")));
					userInfo.setPhone(cursor.getString(cursor.getColumnIndex("user_phone")));	
					userInfo.setEmail(cursor.getString(cursor.getColumnIndex("user_email")));
					userInfo.setCcNbr(cursor.getString(cursor.getColumnIndex("user_cc_nbr")));
					userInfo.setCcType(cursor.getString(cursor.getColumnIndex("user_cc_type")));
					// Flags count as true only when exactly 1, unlike the greater-than-zero test
					// used for trips.
					userInfo.setActivated(cursor.getInt(cursor.getColumnIndex("user_activated")) == 1);
					userInfo.setOptedOut(cursor.getInt(cursor.getColumnIndex("user_opted_out")) == 1);
					userInfo.setTosAccepted(cursor.getInt(cursor.getColumnIndex("user_tos_accepted")) == 1);
					userInfo.setActivatedDt(cursor.getLong(cursor.getColumnIndex("user_activated_dt")));
				}
			}
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.getUserInfo");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return userInfo;
	}
	
	/**
	 * Updates only the fields that change while a trip is in progress: fleet, pickup position,
	 * status, money, completion and cab data. Name, phone, addresses, drop position, booking and
	 * due dates, notes, update frequency, booking fee, transaction id and passenger count keep
	 * their stored values; use deleteTrip plus addTrip to change those.
	 */
	public void updateTrip(Trip pTrip) {
		try {
			ContentValues iVals = new ContentValues();
			iVals.put("trp_fleet_id", pTrip.getFleetId());
			iVals.put("trp_pkup_lat", pTrip.getPkupLat());
			iVals.put("trp_pkup_lon", pTrip.getPkupLon());
			iVals.put("trp_last_update_dt", pTrip.getLastUpdateDt());
			iVals.put("trp_status", pTrip.getStatus());
			iVals.put("trp_cost", pTrip.getCost());
			iVals.put("trp_fare", pTrip.getFare());
			iVals.put("trp_paid", pTrip.getPaid());
			iVals.put("trp_complete", pTrip.isComplete());
			iVals.put("trp_cab_nbr", pTrip.getCabNbr());
			iVals.put("trp_cab_lat", pTrip.getCabLat());
			iVals.put("trp_cab_lon", pTrip.getCabLon());
			iVals.put("trp_cab_direction", pTrip.getCabDirection());
			iVals.put("trp_cab_speed", pTrip.getCabSpeed());
			iVals.put("trp_cab_type", pTrip.getCabType());
			iVals.put("trp_cab_disp_txt", pTrip.getCabDispTxt());
			iVals.put("trp_cab_eta", pTrip.getCabEta());
			iVals.put("trp_driver_rating", pTrip.getDriverRating());
			// The trip number is passed as a bound argument rather than formatted into the SQL.
			db.update("Trips", iVals, String.format("%s=?", "trp_nbr"),
					new String[] { String.valueOf(pTrip.getNbr()) });
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.updateTripInfo");
		}
	}
	
	/**
	 * Rewrites every Fleet column except fl_id, which selects the row; an id that matches no row
	 * changes nothing.
	 */
	public void updateFleet(Fleet pFleet) {
		try {
			ContentValues iVals = new ContentValues();
			iVals.put("fl_name", pFleet.getName());
			iVals.put("fl_phone", pFleet.getPhone());
			iVals.put("fl_url", pFleet.getUrl());
			iVals.put("fl_desc", pFleet.getDesc());
			iVals.put("fl_merchant_id", pFleet.getMerchantId());
			iVals.put("fl_can_book", pFleet.isCanBook());
			iVals.put("fl_is_default", pFleet.isDefault());
			iVals.put("fl_get_rating", pFleet.isGetRating());
			iVals.put("fl_booking_fee", pFleet.getBookingFee());
			iVals.put("fl_noshow_fee", pFleet.getNoshowFee());
			iVals.put("fl_trans_fee_amt", pFleet.getTransFeeAmt());
			iVals.put("fl_trans_fee_perc", pFleet.getTransFeePerc());
			iVals.put("fl_tip_percent", pFleet.getTipPercent());
			db.update("Fleets", iVals, String.format("%s=?", "fl_id"),
					new String[] { pFleet.getId() });
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.updateFleetData");
		}
	}
	
	/**
	 * Only the use count is written; the stored timestamp and JSON stay as they were first
	 * inserted.
	 */
	public void updateRecentAddress(RecentAddress pAddr){
		try {
			ContentValues iVals = new ContentValues();
			iVals.put("addr_use_count", pAddr.getUseCount());
			db.update("RecentAddresses", iVals, String.format("%s=?", "addr_id"),
					new String[] { String.valueOf(pAddr.getKey()) });
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.updateRecentAddress");
		}
	}
	
	/**
	 * Returns all stored Trip objects ordered by due date, earliest first, and keeps at most ten
	 * of them in the table.
	 */
	public ArrayList getTrips() {
		Cursor cursor = null;
		ArrayList list = new ArrayList(11);
		try {
			String query= String.format("SELECT * FROM %s", "Trips");
			query += String.format(" ORDER BY %s", "trp_due_dt");
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The cursor is read in full before any pruning, so the deletes below do not
					// disturb this loop.
					do {
						Trip trip = new Trip();
						populateTrip(cursor, trip);
						list.add(trip);
					} while (cursor.moveToNext());
				}
			}
			// Keep at most ten trips, deleting the ones due earliest
			if(list.size() > 10){
				// Because the list is sorted by ascending due date, index 0 is always the earliest
				// remaining trip. For example with 15 trips, iDiff is 5, and five passes delete
				// and drop the first entry, leaving the ten latest in both the table and the
				// returned list.
				int iCurRow = 0;
				int iDiff = list.size() - 10;
				while(iCurRow < iDiff){
					String sQuery= String.format("DELETE FROM %s WHERE %s", 
							"Trips", 
							String.format("%s = %d", "trp_nbr", ((Trip) list.get(0)).getNbr()));
					db.execSQL(sQuery);
					iCurRow++;
					list.remove(0);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.getTrips");
		} finally {
			if (cursor != null)
				cursor.close();
		}		
		return list;
	}
	
	/**
	 * Returns every stored fleet in table order. Each Fleet is built from its fl_id and then
	 * filled by populateFleet.
	 */
	public ArrayList getFleets() {
		Cursor cursor = null;
		ArrayList list = new ArrayList(10);
		try {
			String query= String.format("SELECT * FROM %s", "Fleets");
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Fleet fleet = new Fleet(cursor.getString(cursor.getColumnIndex("fl_id")));
						populateFleet(cursor, fleet);
						list.add(fleet);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.getFleets");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	/**
	 * Appends the stored addresses to the caller's list without clearing it first. They come
	 * ordered by use count, highest first, and ties go to the newest timestamp.
	 */
	public void populateRecentAddressList(ArrayList pAddrArray) {
		Cursor cursor = null;
		RecentAddress ra = null;
		try {
			String query= String.format("SELECT * FROM %s", "RecentAddresses");
			query += " ORDER BY " + "addr_use_count" + " DESC, " + "addr_dt" + " DESC";
			cursor = db.rawQuery(query, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					do {
						long lId = cursor.getLong(cursor.getColumnIndex("addr_id"));
						long lTimestamp = cursor.getLong(cursor.getColumnIndex("addr_dt"));
						int iUseCount = cursor.getInt(cursor.getColumnIndex("addr_use_count"));
						String sJsonData = cursor.getString(cursor.getColumnIndex("addr_json"));
						// A row whose addr_json does not parse throws JSONException; the catch
						// ends the loop, and the rows already appended stay in the list.
						ra = new RecentAddress(lId, lTimestamp, iUseCount, new JSONObject(sJsonData));
						pAddrArray.add(ra);
					} while(cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.populateRecentAddrList");
		} finally {
			if (cursor != null)
				cursor.close();
		}
	};
	
	/**
	 * Looks up a fleet by id using a bound argument and returns null when there is no row or an
	 * error occurs.
	 */
	public Fleet getFleet(String pFleetId) {
		Fleet fleet = null;
		try {
			String query= String.format("SELECT * FROM %s WHERE %s = ?", 
					"Fleets", "fl_id");
			// String.valueOf turns a null id into the text "null", so a null argument searches for
			// that literal value.
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(pFleetId) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					fleet = new Fleet(cursor.getString(cursor.getColumnIndex("fl_id")));
					populateFleet(cursor, fleet);
				}
				else {
					fleet = null;
				}
				cursor.close();
			}
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.getFleetData");
		}
		return fleet;
	}
	
	/**
	 * Opens the database through the helper, which creates or upgrades it as needed, and stores it
	 * in db for all instance methods.
	 */
	public void open() { 
		db = dbHelper.getWritableDatabase(); 
	}
	
	/**
	 * Closing the helper closes its database, but db still refers to it, so open() has to run
	 * again before further use.
	 */
	public void close() {
		try {
			dbHelper.close();
		} catch (Exception e) {
			Common.logError(e, "DBAdapter.close");
		}
	}
}

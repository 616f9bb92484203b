package com.norrador.taxiapp.premium.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrador.taxiapp.premium.data.UserInfo;

/**
 * Creates the tables DbAdapter reads and writes, and the single userInfo row that DbAdapter only
 * ever updates.
 */
class DatabaseHelper extends SQLiteOpenHelper {
	DatabaseHelper(DbAdapter owner, Context context) {
		super(context, "taxiapp.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Trips (trp_nbr INTEGER PRIMARY KEY, trp_name TEXT, trp_phone TEXT,"
				+ " trp_site TEXT, trp_server_ip TEXT, trp_pkup_street TEXT, trp_pkup_city_state TEXT,"
				+ " trp_pkup_zip TEXT, trp_drop_street TEXT, trp_drop_city_state TEXT, trp_fleet_id TEXT,"
				+ " trp_book_dt INTEGER, trp_due_dt INTEGER, trp_last_update_dt INTEGER, trp_notes TEXT,"
				+ " trp_status TEXT, trp_update_freq INTEGER, trp_cost REAL, trp_fare REAL, trp_paid REAL,"
				+ " trp_booking_fee REAL, trp_complete INTEGER, trp_pkup_lat INTEGER, trp_pkup_lon INTEGER,"
				+ " trp_drop_lat INTEGER, trp_drop_lon INTEGER, trp_cab_nbr INTEGER, trp_cab_lat INTEGER,"
				+ " trp_cab_lon INTEGER, trp_cab_direction INTEGER, trp_cab_speed INTEGER, trp_cab_type INTEGER,"
				+ " trp_cab_disp_txt TEXT, trp_cab_eta TEXT, trp_driver_rating INTEGER, trp_trans_id TEXT,"
				+ " trp_nbr_pax INTEGER)");
		db.execSQL("CREATE TABLE Fleets (fl_id TEXT PRIMARY KEY, fl_name TEXT, fl_phone TEXT, fl_url TEXT,"
				+ " fl_desc TEXT, fl_merchant_id TEXT NOT NULL DEFAULT '', fl_can_book INTEGER,"
				+ " fl_is_default INTEGER, fl_get_rating INTEGER, fl_booking_fee REAL, fl_noshow_fee REAL,"
				+ " fl_trans_fee_amt REAL, fl_trans_fee_perc REAL, fl_tip_percent REAL)");
		db.execSQL("CREATE TABLE userInfo (user_id TEXT, user_first_name TEXT, user_last_name TEXT,"
				+ " user_phone TEXT, user_email TEXT, user_cc_nbr TEXT, user_cc_type TEXT,"
				+ " user_activated INTEGER, user_opted_out INTEGER, user_tos_accepted INTEGER,"
				+ " user_activated_dt INTEGER)");
		db.execSQL("CREATE TABLE RecentAddresses (addr_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " addr_dt INTEGER, addr_use_count INTEGER, addr_json TEXT)");
		db.execSQL("INSERT INTO userInfo (user_id) VALUES (?)", new Object[] { "" });
		DbAdapter.updateUserInfo(new UserInfo(), db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * Keeps one shared list of named places read from the pipe-separated asset locations.txt. load
 * replaces the list, and getNames lists the names in the same order as the entries. getAddress(i)
 * turns entry i into an Android Address, so an index taken from getNames maps straight to
 * getAddress.
 */
package com.norrador.taxiapp.premium.data;

import android.content.Context;
import android.location.Address;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import com.norrador.taxiapp.common.Common;

/**
 * Cache of selected locations that loads from locations.txt.
 */
public class LocationCache
{
	private boolean loaded;
	private ArrayList locations;
	private static LocationCache instance;
	
	private LocationCache() {
		try {
			locations = new ArrayList(4);
			loaded = false;
		} catch (Exception e) {
			Common.logError(e, "Locations");
		}
	}
	
	public static LocationCache getInstance() {
		if (instance == null) {
			instance = new LocationCache();
		}
		return instance;
	}

	/**
	 * The Address is created before the lookup. A bad index is therefore logged, and the method
	 * returns an Address with no fields set rather than null.
	 */
	public Address getAddress(int index) {
		Address add = null;
		
		try {
			add = new Address(Locale.getDefault());
			LocationEntry entry = (LocationEntry) locations.get(index);
			add.setFeatureName(entry.featureName);
			add.setAddressLine(0, entry.addressLine1);
			add.setAddressLine(1, entry.addressLine2);
			add.setPostalCode(entry.postalCode);
			add.setLatitude(entry.latitude);
			add.setLongitude(entry.longitude);
		} catch (Exception e) {
			Common.logError(e, "Locations.getAddress");
		}
		
		return add;
	}
	
	/**
	 * Load the locations file.
	 * @param context Activity context...as this requires file IO.
	 */
	public void load(Context context) {
		
		BufferedReader reader = null;
		
		try {
			// Clearing first makes each call a full reload rather than an append. The flag is set
			// before reading, so it stays true if the asset fails to open.
			locations.clear();
			loaded = true;
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("locations.txt")));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\\|");
				// A line needs at least six fields, as in Airport|1 Main
				// St|Springfield|12345|36.1|-86.8. Shorter lines are skipped and extra fields are
				// ignored. A coordinate that does not parse ends the whole load, and the entries
				// already added are kept.
				if (parts.length > 5) {
					LocationEntry entry = new LocationEntry(this);
					entry.featureName = parts[0].trim();
					entry.addressLine1 = parts[1].trim();
					entry.addressLine2 = parts[2].trim();
					entry.postalCode = parts[3].trim();
					entry.latitude = Double.parseDouble(parts[4]);
					entry.longitude = Double.parseDouble(parts[5]);
					locations.add(entry);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "Locations.loadFile");
		} finally {
			try {
				reader.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Return just the location feature names.
	 * @return ArrayList of location feature names. All Strings.
	 */
	public ArrayList getNames() {
		ArrayList fnames = new ArrayList(4);
		
		for (Iterator it = locations.iterator(); it.hasNext();) {
			LocationEntry entry = (LocationEntry) it.next();
			fnames.add(entry.featureName);
		}
		
		return fnames;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
}

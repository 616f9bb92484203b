/*
 * Holds one shared list of BuildingLocation entries, sorted by name, read from a JSON array in an
 * app asset. getInstance hands out the single directory and loadList fills it from the asset.
 * search and getLocations read the list after that, and both see an empty list until loadList has
 * run.
 */
package com.norrador.taxiapp.premium.data;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;

import com.norrador.taxiapp.common.Common;

/**
 * <p>List of buildings and their locations.</p>
 */
public class BuildingDirectory
{
	/**
	 * Raw list of BuildingLocation entries; it is sorted by building name once loadList finishes.
	 */
	private ArrayList locations;
	private static BuildingDirectory instance = null;
	private boolean loaded = false;

	/**
	 * Constructor
	 */
	private BuildingDirectory() {
		locations = new ArrayList(235);
		loaded = false;
	}

	public static BuildingDirectory getInstance() {
		if (instance == null) {
			instance = new BuildingDirectory();
		}

		return instance;
	}

	/**
	 * Find the locations whose building name contains the phrase.
	 * 
	 * @param phrase String common phrase to find.
	 * @return ArrayList of BuildingLocation.
	 */
	@SuppressLint("DefaultLocale")
	public ArrayList search(String phrase) {
		ArrayList al = new ArrayList(25);

		try {
			for (Iterator it = locations.iterator(); it.hasNext();) {
				BuildingLocation vb = (BuildingLocation) it.next();
				// The match is a substring test that ignores case, so an empty phrase matches
				// every entry. A null phrase throws on the first entry, which is logged, and the
				// method returns an empty list.
				if (vb.building.toLowerCase().contains(phrase.toLowerCase())) {
					al.add(vb);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "BuildingDirectory.getList(String)");
		}

		return al;
	}

	/**
	 * Load the building locations file.
	 * 
	 * @param context Activity context...as this requires file IO.
	 */
	public void loadList(Context context) {
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer(240);

		try {
			// The flag is set before the asset is read, so isLoaded reports true even when opening
			// or parsing the asset fails.
			loaded = true;

			reader = new BufferedReader(
							new InputStreamReader(
								context.getAssets().open("Vanderbilt.txt")));
			String msg;
			while ((msg = reader.readLine()) != null) {
				// Lines are joined without line breaks, and the whole text must form one JSON
				// array.
				sb.append(msg);
			}
			reader.close();

			if (sb.length() > 0) {
				JSONArray ary = new JSONArray(sb.toString());
				int n = ary.length();

				for (int i = 0; i < n; i++) {
					BuildingLocation vb = new BuildingLocation(this);
					vb.fromJson(ary.getJSONObject(i));
					locations.add(vb);
				}
				// Sorts through BuildingLocation.compareTo, which orders by building name and
				// ignores case.
				Collections.sort(locations);
			}
		} catch (Exception e) {
			Common.logError(e, "BuildingDirectory.loadList");
		}
	}

	public ArrayList getLocations() {
		return locations;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
}

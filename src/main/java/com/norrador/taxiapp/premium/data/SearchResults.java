package com.norrador.taxiapp.premium.data;

import android.location.Address;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.norrador.taxiapp.common.Common;

/**
 * Geocoded address search results.
 */
public class SearchResults
{
	private ArrayList addresses; // list of Android Address
	private boolean selected; // results have been selected
	private boolean loaded; // results have been loaded
	private int limit;

	/**
	 * Constructor
	 */
	public SearchResults() {
		try {
			addresses = new ArrayList(5);
			selected = false;
			loaded = false;
			limit = 1;
		} catch (Exception e) {
			Common.logError(e, "SearchResults");
		}
	}

	/**
	 * Get the list of Android geocoded addresses.
	 * @return List of Address objects, possibly empty.
	 */
	public ArrayList<Address> getAddresses() {
		// Returns the live list, so caller changes affect these results.
		return addresses;
	}

	/**
	 * Add an address to the list.
	 * 
	 * @param a Address object.
	 */
	public void addAddress(Address a) {
		try {
			addresses.add(a);
		} catch (Exception e) {
			Common.logError(e, "SearchResults.addAddress");
		}
	}
	
	/**
	 * Sets the list of geocoded addresses. Discards addresses that do not
	 * have street number and name (e.g. zipcodes).
	 * Removes hyphenated ranges from the street number before adding.
	 * 
	 * @param al List of addresses.
	 */
	public void setAddresses(List al) {
		try {
			// skip ones that do not match expected criteria.
			addresses.clear();
			for (Iterator it = al.iterator(); it.hasNext(); ) {
				Address a = (Address) it.next();
				// Drops addresses without both a number and a street name, such as
				// postal-code-only results. A null element throws and ends the loop, keeping
				// earlier matches.
				if (hasStreetAndName(a)) {
					addresses.add(stripExtraInfo(a));
				}
			}
		} catch (Exception e) {
			Common.logError(e, "SearchResults.setAddresses");
		}
	}

	/**
	 * Mark whether the results have been selected.
	 * @param s Boolean, true if selected, false otherwise.
	 */
	public void setSelected(boolean s) {
		selected = s;
	}

	/**
	 * Returns true if there is exactly one address in the list and the 
	 * streetAddress matches the given address.
	 * 
	 * @param streetAddress String address to check for.
	 * @return true if only one address and it equals the argument.
	 */
	public boolean hasSingleMatch(String streetAddress) {
		boolean result = false;
		try {
			if (addresses.size() == 1) {
				Address a = (Address) addresses.get(0);
				// Compares only the first address line, ignoring case. A null line throws, which
				// is logged, and the result is false.
				if (a.getAddressLine(0).equalsIgnoreCase(streetAddress)) {
					result = true;
				}
			}
		} catch (Exception e) {
			Common.logError(e, "SearchResults.checkAddressMatches");
		}

		return result;
	}

	/**
	 * Return total number of addresses in list.
	 * @return Value from 0 to Integer.MAX_VALUE.
	 */
	public int getCount() {
		return addresses.size();
	}

	/**
	 * True when the search filled its limit, so a wider search may find more.
	 */
	public boolean hasMore() {
		return addresses.size() >= limit;
	}

	public void setLoaded(boolean l) {
		loaded = l;
	}

	public boolean hasStreetAndName(Address a) {
		boolean result = a.getSubThoroughfare() != null &&
							a.getThoroughfare() != null;
		return result;
	}

	public Address stripExtraInfo(Address a) {
		Address na = new Address(Locale.getDefault());

		try {
			String sn = a.getSubThoroughfare();
			// A range such as "12-14" keeps "12", passed through Common.extractDigits. A leading
			// hyphen leaves the number unchanged.
			int p = sn.indexOf('-');
			if (p > 0) {
				sn = sn.substring(0, p);
				// Writes back into the caller's Address, not only into the copy.
				a.setSubThoroughfare(Common.extractDigits(sn));
			}

			na.setFeatureName(a.getFeatureName());
			na.setAddressLine(0, a.getSubThoroughfare() + " " + a.getThoroughfare());
			// Takes the second-to-last line of the source. A single-line source has none, so the
			// copy keeps one line.
			if (a.getMaxAddressLineIndex() > 0)
				na.setAddressLine(1, a.getAddressLine(a.getMaxAddressLineIndex() - 1));
			na.setPostalCode(a.getPostalCode());
			if (a.hasLatitude()) na.setLatitude(a.getLatitude());
			if (a.hasLongitude()) na.setLongitude(a.getLongitude());
		} catch (Exception e) {
			Common.logError(e, "SearchResults.stripExtraInfo");
		}

		return na;
	}

	/**
	 * Check whether the results have been selected.
	 * @return true if selected, false otherwise.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Check whether the results have been loaded.
	 * @return true if loaded, false otherwise.
	 */
	public boolean isLoaded() {
		return loaded;
	}
}

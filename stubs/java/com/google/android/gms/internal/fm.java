// Stand-in for a Google Play services internal null check (not served by any registry): a plain
// stand-in.
package com.google.android.gms.internal;

public final class fm {
	private fm() {
	}

	/** Returns the reference, or throws a NullPointerException with the message when it is null. */
	public static <T> T a(T reference, Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}
}

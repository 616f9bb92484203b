// Stand-in for Google Play services Maps' marker-drag listener (not served by any registry): a
// plain stand-in interface; c is the end of a drag.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface l {
	/** Drag started. */
	void b(Marker marker);

	/** Drag ended. */
	void c(Marker marker);

	/** Marker moved while dragged. */
	void d(Marker marker);
}

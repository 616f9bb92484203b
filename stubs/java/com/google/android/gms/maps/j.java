// Stand-in for Google Play services Maps' map-click listener (not served by any registry): a
// plain stand-in interface.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public interface j {
	void a(LatLng point);
}

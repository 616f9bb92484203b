// Stand-in for Google Play services Maps' marker-click listener (not served by any registry): a
// plain stand-in interface; true means the click was handled.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface k {
	boolean a(Marker marker);
}

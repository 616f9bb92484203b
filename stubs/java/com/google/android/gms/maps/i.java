// Stand-in for Google Play services Maps' camera-change listener (not served by any registry):
// a plain stand-in interface; GoogleMap calls it after each camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface i {
	void a(CameraPosition position);
}

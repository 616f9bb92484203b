// Stand-in for Google Play services Maps SupportMapFragment (not served by any registry): a plain
// support Fragment that a layout can host (<fragment class="...SupportMapFragment">) and that
// hands back a stand-in GoogleMap; its view is an empty frame, nothing is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty frame, where the real fragment returns a view that draws the map.
		return new FrameLayout(inflater.getContext());
	}

	/** The map shown by this fragment. */
	public GoogleMap b() {
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}
}

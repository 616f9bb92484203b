// Stand-in for Google Play services Maps GoogleMap (not served by any registry): a plain
// stand-in that keeps the markers, circles, camera position and listeners set on it, so the
// app's map code runs and its state can be read; no drawing, no tiles, no network.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	private final Fragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int markerCount;
	private i cameraListener;
	/**
	 * The map-click and drag listeners are stored but never called here.
	 */
	private j mapClickListener;
	private k markerClickListener;
	private l markerDragListener;

	/** Called back when an animated move ends. */
	public interface CancelableCallback {
		void onFinish();
	}

	/** Made by SupportMapFragment; its view gives the size of the region shown. */
	GoogleMap(Fragment fragment) {
		this.fragment = fragment;
	}

	/** Moves the camera at once. */
	public void a(CameraUpdate update) {
		moveCamera(update);
	}

	/** Moves the camera; there is no animation, so the callback (if any) hears the end at once. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** Sets the camera-change listener. */
	public void a(i listener) {
		cameraListener = listener;
	}

	/** Sets the map-click listener. */
	public void a(j listener) {
		mapClickListener = listener;
	}

	/** Sets the marker-click listener. */
	public void a(k listener) {
		markerClickListener = listener;
	}

	/** Sets the marker-drag listener. */
	public void a(l listener) {
		markerDragListener = listener;
	}

	/** The projection of the current camera. */
	public Projection b() {
		return new Projection(camera, width(), height());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	/** The markers now on the map (read-only). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** Stands for a user's tap on a marker; false when no listener handled it. */
	public boolean clickMarker(Marker marker) {
		// On a false answer the real map centres on the marker and opens its info window; nothing
		// like that happens here.
		return markerClickListener != null && markerClickListener.a(marker);
	}

	private void moveCamera(CameraUpdate update) {
		camera = update.apply(width(), height());
		// Like the real map, the listener hears of the move after the call returns, on the main
		// thread, so a listener set right after the move still gets it.
		final CameraPosition moved = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) {
					cameraListener.a(moved);
				}
			}
		});
	}

	// Without a laid-out view, a phone-sized 480 x 800 pixels is assumed.
	private int width() {
		View view = fragment.getView();
		// The real map throws IllegalStateException for a bounds move made before layout; here the
		// default size is used instead.
		return view != null && view.getWidth() > 0 ? view.getWidth() : 480;
	}

	private int height() {
		View view = fragment.getView();
		return view != null && view.getHeight() > 0 ? view.getHeight() : 800;
	}
}

// Stand-in for the map SDK's AMap: keeps the camera and the markers of its MapView; a click on a
// marker's view goes to the OnMarkerClickListener. Zoom is kept within 3-12 (about 12 km across
// 320 px at 12), as the stand-in has no gestures to pan or zoom.
package com.amap.api.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private OnMarkerClickListener markerClickListener;
	LatLng centre = new LatLng(30.25, 120.18);
	float zoom = 10;

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			centre = update.target;
		if (update.zoom >= 0)
			zoom = Math.max(3, Math.min(12, update.zoom));
		view.requestLayout();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		ImageView iv = new ImageView(view.getContext());
		final Marker marker = new Marker(iv, options);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isClickable() && markerClickListener != null)
					markerClickListener.onMarkerClick(marker);
			}
		});
		view.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		return marker;
	}
}

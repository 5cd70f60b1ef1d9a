// Stand-in for the map SDK's MapView: a plain frame with no map tiles; each marker is a child view
// placed by its offset from the camera's centre (Web-Mercator-like scale, 256 px per tile).
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
	private final AMap map = new AMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffe8eef0);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public AMap getMap() {
		return map;
	}

	public void onDestroy() {
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		double scale = 256 * Math.pow(2, map.zoom) / 360;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			LatLng p = ((Marker) v.getTag()).getPosition();
			int x = (r - l) / 2 + (int) ((p.longitude - map.centre.longitude) * scale) - v.getMeasuredWidth() / 2;
			int y = (b - t) / 2 - (int) ((p.latitude - map.centre.latitude) * scale) - v.getMeasuredHeight();
			v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		}
	}
}

// Stand-in for the map SDK's PoiItem: a named place.
package com.amap.api.services.core;

public class PoiItem {
	private final LatLonPoint point;

	public PoiItem(LatLonPoint point) {
		this.point = point;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}

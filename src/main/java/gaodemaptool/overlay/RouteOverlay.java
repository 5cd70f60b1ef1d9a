/*
 * Puts plain markers for a route's start and end on an AMap, plus its through points when node
 * icons are visible, and takes them off again. Each marker that addToMap makes is kept in markers,
 * so removeFromMap removes exactly those and empties the list. setNodeIconVisibility only has an
 * effect if it is called before addToMap.
 */
package gaodemaptool.overlay;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;

/**
 * 路线图层的共同部分：起点、终点和途经点的标注
 */
class RouteOverlay {
	private final AMap aMap;
	private final LatLonPoint start, end;
	private final List<LatLonPoint> throughPoints;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private boolean nodeIconVisible = true;

	RouteOverlay(AMap aMap, LatLonPoint start, LatLonPoint end, List<LatLonPoint> throughPoints) {
		this.aMap = aMap;
		this.start = start;
		this.end = end;
		this.throughPoints = throughPoints;
	}

	public void setNodeIconVisibility(boolean visible) {
		nodeIconVisible = visible;
	}

	public void addToMap() {
		add(start);
		add(end);
		if (nodeIconVisible && throughPoints != null)
			for (LatLonPoint p : throughPoints)
				add(p);
	}

	private void add(LatLonPoint p) {
		// Null points get no marker, including a null start or end.
		if (p != null)
			markers.add(aMap.addMarker(new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))));
	}

	public void removeFromMap() {
		for (Marker m : markers)
			m.remove();
		markers.clear();
	}
}

/*
 * A walking-route overlay that marks only the start and end, because it passes RouteOverlay no
 * through points.
 */
package gaodemaptool.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;

/**
 * 步行路线图层
 */
public class WalkRouteOverlay extends RouteOverlay {
	public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint end) {
		super(aMap, start, end, null);
	}
}

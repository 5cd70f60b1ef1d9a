package gaodemaptool.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;

/**
 * 骑行路线图层
 */
public class RideRouteOverlay extends RouteOverlay {
	public RideRouteOverlay(Context context, AMap aMap, RidePath path, LatLonPoint start, LatLonPoint end) {
		super(aMap, start, end, null);
	}
}

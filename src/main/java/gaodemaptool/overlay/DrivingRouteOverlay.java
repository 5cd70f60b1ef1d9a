package gaodemaptool.overlay;

import java.util.List;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

/**
 * 驾车路线图层
 */
public class DrivingRouteOverlay extends RouteOverlay {
	public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint end,
			List<LatLonPoint> throughPoints) {
		super(aMap, start, end, throughPoints);
	}
}

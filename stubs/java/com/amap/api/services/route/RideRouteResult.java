// Stand-in for the map SDK's RideRouteResult: the paths of a planned route.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class RideRouteResult {
	private final List<RidePath> paths = new ArrayList<RidePath>();

	public List<RidePath> getPaths() {
		return paths;
	}
}

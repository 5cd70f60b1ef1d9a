// Stand-in for the map SDK's BusRouteResult: the paths of a planned route.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class BusRouteResult {
	private final List<BusPath> paths = new ArrayList<BusPath>();

	public List<BusPath> getPaths() {
		return paths;
	}
}

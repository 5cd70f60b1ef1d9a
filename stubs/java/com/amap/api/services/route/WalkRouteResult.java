// Stand-in for the map SDK's WalkRouteResult: the paths of a planned route.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class WalkRouteResult {
	private final List<WalkPath> paths = new ArrayList<WalkPath>();

	public List<WalkPath> getPaths() {
		return paths;
	}
}

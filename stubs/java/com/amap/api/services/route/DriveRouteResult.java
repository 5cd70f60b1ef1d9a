// Stand-in for the map SDK's DriveRouteResult: the paths of a planned route.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class DriveRouteResult {
	private final List<DrivePath> paths = new ArrayList<DrivePath>();

	public List<DrivePath> getPaths() {
		return paths;
	}
}

// Stand-in for the map SDK's AMapLocation: a position with an error code (0 = success).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final int errorCode;

	public AMapLocation(Location l, int errorCode) {
		super(l != null ? l : new Location(""));
		this.errorCode = errorCode;
	}

	public String getCity() {
		return "";
	}

	public int getErrorCode() {
		return errorCode;
	}
}

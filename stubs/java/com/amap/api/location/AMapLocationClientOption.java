// Stand-in for the map SDK's location options (the mode is accepted and not used).
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode { Hight_Accuracy }

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}
}

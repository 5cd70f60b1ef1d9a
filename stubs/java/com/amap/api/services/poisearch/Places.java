// Stand-in data for the map SDK's place search: the named places PoiSearch looks through.
package com.amap.api.services.poisearch;

class Places {
	static final String[] NAMES = { "天安门", "王府井", "北京站", "北京西站", "北京南站", "故宫博物院", "颐和园", "国家体育场", "首都国际机场", "中关村" };
	static final double[][] POINTS = { { 39.9087, 116.3975 }, { 39.9149, 116.4113 }, { 39.9029, 116.4272 },
			{ 39.8949, 116.3220 }, { 39.8652, 116.3786 }, { 39.9163, 116.3972 }, { 39.9999, 116.2755 },
			{ 39.9929, 116.3965 }, { 40.0799, 116.6031 }, { 39.9835, 116.3164 } };
}

// Stand-in for the map SDK's WalkPath: one planned route (the stand-in never plans one).
package com.amap.api.services.route;

public class WalkPath {
}

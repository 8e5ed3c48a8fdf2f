// Stand-in for the Baidu walking route (com.baidu.mapapi.search.route.WalkingRouteLine): one line from the start node to the end node.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class WalkingRouteLine extends RouteLine {
    WalkingRouteLine(LatLng start, LatLng end) {
        super(start, end);
    }
}

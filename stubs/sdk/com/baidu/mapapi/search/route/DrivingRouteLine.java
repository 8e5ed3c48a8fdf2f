// Stand-in for the Baidu driving route (com.baidu.mapapi.search.route.DrivingRouteLine): one line from the start node to the end node.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class DrivingRouteLine extends RouteLine {
    DrivingRouteLine(LatLng start, LatLng end) {
        super(start, end);
    }
}

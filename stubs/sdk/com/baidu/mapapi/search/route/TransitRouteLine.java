// Stand-in for the Baidu transit route (com.baidu.mapapi.search.route.TransitRouteLine): one line from the start node to the end node.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class TransitRouteLine extends RouteLine {
    TransitRouteLine(LatLng start, LatLng end) {
        super(start, end);
    }
}

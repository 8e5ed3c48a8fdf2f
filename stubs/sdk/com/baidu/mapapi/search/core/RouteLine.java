// Stand-in for the Baidu route line base (com.baidu.mapapi.search.core.RouteLine): a route from a start point to an end point.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteLine {
    private final LatLng mStart;
    private final LatLng mEnd;

    protected RouteLine(LatLng start, LatLng end) {
        mStart = start;
        mEnd = end;
    }

    public LatLng getStartPoint() {
        return mStart;
    }

    public LatLng getEndPoint() {
        return mEnd;
    }
}

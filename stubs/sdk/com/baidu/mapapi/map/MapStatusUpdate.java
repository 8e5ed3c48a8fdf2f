// Stand-in for the Baidu map status change (com.baidu.mapapi.map.MapStatusUpdate): a new status, or a new centre keeping the zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    private final MapStatus mStatus;
    private final LatLng mCenter;

    MapStatusUpdate(MapStatus status, LatLng center) {
        mStatus = status;
        mCenter = center;
    }

    MapStatus apply(MapStatus current) {
        if (mStatus != null) return mStatus;
        return new MapStatus(mCenter, current == null ? 12 : current.zoom);
    }
}

// Stand-in for the Baidu demo driving route overlay (com.baidu.mapapi.overlayutil.DrivingRouteOverlay): shows a DrivingRouteLine on the map.
package com.baidu.mapapi.overlayutil;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends RouteOverlay {
    public DrivingRouteOverlay(BaiduMap baiduMap, Context context) {
        super(baiduMap, context);
    }

    public void setData(DrivingRouteLine line) {
        setLine(line);
    }
}

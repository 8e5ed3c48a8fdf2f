// Stand-in for the Baidu demo walking route overlay (com.baidu.mapapi.overlayutil.WalkingRouteOverlay): shows a WalkingRouteLine on the map.
package com.baidu.mapapi.overlayutil;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay extends RouteOverlay {
    public WalkingRouteOverlay(BaiduMap baiduMap, Context context) {
        super(baiduMap, context);
    }

    public void setData(WalkingRouteLine line) {
        setLine(line);
    }
}

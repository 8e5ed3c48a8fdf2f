// Stand-in for the Baidu demo transit route overlay (com.baidu.mapapi.overlayutil.TransitRouteOverlay): shows a TransitRouteLine on the map.
package com.baidu.mapapi.overlayutil;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitRouteOverlay extends RouteOverlay {
    public TransitRouteOverlay(BaiduMap baiduMap, Context context) {
        super(baiduMap, context);
    }

    public void setData(TransitRouteLine line) {
        setLine(line);
    }
}

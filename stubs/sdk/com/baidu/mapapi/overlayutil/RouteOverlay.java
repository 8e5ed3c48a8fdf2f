// Stand-in base for the Baidu demo route overlays (com.baidu.mapapi.overlayutil): puts a route's start and end pins on the map and zooms to fit them.
package com.baidu.mapapi.overlayutil;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public abstract class RouteOverlay implements BaiduMap.OnMarkerClickListener {
    protected final BaiduMap mBaiduMap;
    protected final Context mContext;
    private RouteLine mLine;

    protected RouteOverlay(BaiduMap baiduMap, Context context) {
        mBaiduMap = baiduMap;
        mContext = context;
    }

    protected void setLine(RouteLine line) {
        mLine = line;
    }

    public RouteLine getLine() {
        return mLine;
    }

    /**
     * Only start and end pins are added here; the Baidu overlay classes also draw the route's
     * polyline and step nodes.
     */
    public void addToMap() {
        if (mLine == null) return;
        mBaiduMap.addOverlay(new MarkerOptions().position(mLine.getStartPoint()));
        mBaiduMap.addOverlay(new MarkerOptions().position(mLine.getEndPoint()));
    }

    public void zoomToSpan() {
        if (mLine == null) return;
        LatLng a = mLine.getStartPoint();
        LatLng b = mLine.getEndPoint();
        LatLng center = new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2);
        double span = Math.max(Math.abs(a.latitude - b.latitude), Math.abs(a.longitude - b.longitude));
        float zoom = 18;
        if (span > 0) zoom = (float) Math.max(3, Math.min(18, Math.floor(Math.log(360 / span) / Math.log(2))));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(center).zoom(zoom).build()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}

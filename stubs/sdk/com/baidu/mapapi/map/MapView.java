// Stand-in for the Baidu map view (com.baidu.mapapi.map.MapView): a plain FrameLayout holding the map's markers and info window as children.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private BaiduMap mMap;
    private boolean mZoomControls = true;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mMap = new BaiduMap(this);
        // a tap on the bare map is a map click at the map's centre
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.performMapClick(mMap.getMapStatus() == null ? null : mMap.getMapStatus().target);
            }
        });
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void showZoomControls(boolean show) {
        mZoomControls = show;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        mMap.clear();
    }
}

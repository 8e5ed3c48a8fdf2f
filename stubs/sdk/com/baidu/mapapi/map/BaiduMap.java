// Stand-in for the Baidu map controller (com.baidu.mapapi.map.BaiduMap): keeps overlays, info window, status and location, and calls the app's listeners on taps.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing draws a map here: map status and my-location data are only stored, and each marker
 * becomes an unpositioned ImageView added to the MapView, whose click goes to the marker listener.
 */
public class BaiduMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mView;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private InfoWindow mInfoWindow;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private boolean mMyLocationEnabled;
    private MyLocationData mLocationData;
    private MapStatus mStatus;

    BaiduMap(MapView view) {
        mView = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        mLocationData = data;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mStatus = update.apply(mStatus);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // The new status is applied at once, with no animation.
        mStatus = update.apply(mStatus);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        mOverlays.add(overlay);
        if (overlay instanceof Marker) {
            final Marker marker = (Marker) overlay;
            ImageView v = new ImageView(mView.getContext());
            if (marker.getIcon() != null) v.setImageResource(marker.getIcon().resId);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performMarkerClick(marker);
                }
            });
            marker.view = v;
            mView.addView(v);
        }
        return overlay;
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        mInfoWindow = window;
        View v = window.view;
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        mView.addView(v);
    }

    public void hideInfoWindow() {
        if (mInfoWindow != null) mView.removeView(mInfoWindow.view);
        mInfoWindow = null;
    }

    public void clear() {
        hideInfoWindow();
        for (Overlay o : mOverlays) {
            if (o instanceof Marker && ((Marker) o).view != null) mView.removeView(((Marker) o).view);
        }
        mOverlays.clear();
    }

    // ---- for tests ----

    public boolean performMarkerClick(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }

    public void performMapClick(LatLng latLng) {
        if (mMapClickListener != null) mMapClickListener.onMapClick(latLng);
    }

    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(mOverlays);
    }

    public InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    public MyLocationData getLocationData() {
        return mLocationData;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }
}

// Stand-in for the Daum map view (net.daum.mf.map.api.MapView): a plain FrameLayout holding POI pins and the selected POI's balloon as children.
package net.daum.mf.map.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each added POI becomes a clickable ImageView child; a click or selectPOIItem removes the old
 * balloon and adds the adapter's getCalloutBalloon view, if any. Center, tracking mode and marker
 * flag are only stored, animated flags are ignored and this view never calls
 * getPressedCalloutBalloon.
 */
public class MapView extends FrameLayout {
    public enum CurrentLocationTrackingMode {
        TrackingModeOff,
        TrackingModeOnWithoutHeadingWithoutMapMoving
    }

    private String mApiKey;
    private CalloutBalloonAdapter mBalloonAdapter;
    private CurrentLocationTrackingMode mTrackingMode = CurrentLocationTrackingMode.TrackingModeOff;
    private boolean mShowLocationMarker = false;
    private MapPoint mCenter;
    private final List<MapPOIItem> mItems = new ArrayList<MapPOIItem>();
    private View mBalloon;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDaumMapApiKey(String key) {
        mApiKey = key;
    }

    public void setCalloutBalloonAdapter(CalloutBalloonAdapter adapter) {
        mBalloonAdapter = adapter;
    }

    public void setCurrentLocationTrackingMode(CurrentLocationTrackingMode mode) {
        mTrackingMode = mode;
    }

    public CurrentLocationTrackingMode getCurrentLocationTrackingMode() {
        return mTrackingMode;
    }

    public void setShowCurrentLocationMarker(boolean show) {
        mShowLocationMarker = show;
    }

    public boolean isShowingCurrentLocationMarker() {
        return mShowLocationMarker;
    }

    public void setMapCenterPoint(MapPoint point, boolean animated) {
        mCenter = point;
    }

    public MapPoint getMapCenterPoint() {
        return mCenter;
    }

    public void addPOIItem(final MapPOIItem item) {
        mItems.add(item);
        ImageView v = new ImageView(getContext());
        if (item.getCustomImageResourceId() != 0) v.setImageResource(item.getCustomImageResourceId());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPOIItem(item, true);
            }
        });
        addView(v);
    }

    // ---- for tests ----

    public MapPOIItem[] getPOIItems() {
        return mItems.toArray(new MapPOIItem[mItems.size()]);
    }

    public void selectPOIItem(MapPOIItem item, boolean animated) {
        if (mBalloon != null) removeView(mBalloon);
        mBalloon = null;
        if (mBalloonAdapter == null) return;
        View v = mBalloonAdapter.getCalloutBalloon(item);
        if (v == null) return;
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        mBalloon = v;
        addView(v);
    }

    public View getCalloutBalloon() {
        return mBalloon;
    }
}

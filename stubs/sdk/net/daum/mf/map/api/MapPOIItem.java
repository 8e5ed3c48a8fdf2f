// Stand-in for the Daum map POI item (net.daum.mf.map.api.MapPOIItem): a named pin with a custom image.
package net.daum.mf.map.api;

/**
 * Plain holder of its setters' values; marker type, autoscale and anchor have no getter.
 */
public class MapPOIItem {
    public enum MarkerType {
        CustomImage
    }

    private String mName;
    private int mTag;
    private MapPoint mPoint;
    private MarkerType mType;
    private int mImageRes;
    private boolean mAutoscale = true;
    private float mAnchorX = 0.5f;
    private float mAnchorY = 1.0f;

    public void setItemName(String name) {
        mName = name;
    }

    public String getItemName() {
        return mName;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public int getTag() {
        return mTag;
    }

    public void setMapPoint(MapPoint point) {
        mPoint = point;
    }

    public MapPoint getMapPoint() {
        return mPoint;
    }

    public void setMarkerType(MarkerType type) {
        mType = type;
    }

    public void setCustomImageResourceId(int resId) {
        mImageRes = resId;
    }

    public int getCustomImageResourceId() {
        return mImageRes;
    }

    public void setCustomImageAutoscale(boolean autoscale) {
        mAutoscale = autoscale;
    }

    public void setCustomImageAnchor(float x, float y) {
        mAnchorX = x;
        mAnchorY = y;
    }
}

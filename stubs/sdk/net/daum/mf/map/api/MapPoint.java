// Stand-in for the Daum map point (net.daum.mf.map.api.MapPoint): a latitude/longitude pair.
package net.daum.mf.map.api;

public class MapPoint {
    public final double latitude;
    public final double longitude;

    private MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        return new MapPoint(latitude, longitude);
    }
}

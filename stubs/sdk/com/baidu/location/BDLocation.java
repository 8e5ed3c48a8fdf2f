// Stand-in for the Baidu location fix (com.baidu.location.BDLocation): wraps an Android Location fix.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final Location mLocation;

    public BDLocation(Location location) {
        mLocation = location;
    }

    /**
     * Coordinates are Android's raw values, not converted into the GCJ-02 or BD-09 systems Baidu
     * reports in.
     */
    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public float getRadius() {
        return mLocation.getAccuracy();
    }

    public int getLocType() {
        return LocationManager.GPS_PROVIDER.equals(mLocation.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
    }
}

// Stand-in for the Baidu demo location service (com.baidu.location.service.LocationService): hands Android LocationManager fixes (GPS/network) to its listeners as BDLocation.
package com.baidu.location.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes come from Android's GPS and network providers every second, not from Baidu's location
 * engine, and the newest last-known fix is also posted once right after start.
 */
public class LocationService {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted = false;

    private final LocationListener mAndroidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationService(Context context) {
        mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean registerListener(BDLocationListener listener) {
        if (listener == null || mListeners.contains(listener)) return false;
        mListeners.add(listener);
        return true;
    }

    public void unregisterListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        if (mStarted || mManager == null) return;
        mStarted = true;
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                mManager.requestLocationUpdates(provider, 1000, 0, mAndroidListener, Looper.getMainLooper());
                Location l = mManager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            } catch (SecurityException e) {
                // Without location permission that provider is only skipped, and listeners get no
                // failure fix, unlike Baidu, which reports errors through the location type.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // provider not present on this device
            }
        }
        if (last != null) {
            final Location first = last;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mStarted) deliver(first);
                }
            });
        }
    }

    public void stop() {
        if (!mStarted) return;
        mStarted = false;
        try {
            mManager.removeUpdates(mAndroidListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void deliver(Location location) {
        BDLocation bd = new BDLocation(location);
        for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
            l.onReceiveLocation(bd);
        }
    }
}

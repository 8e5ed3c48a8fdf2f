// Stand-in for the Baidu route search (com.baidu.mapapi.search.route.RoutePlanSearch): answers one straight route line from start to end (none beyond 500 km, which it has no roads for), later on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class RoutePlanSearch {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener mListener;
    private boolean mDestroyed = false;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        mListener = listener;
    }

    static final double MAX_METERS = 500000;

    private static boolean found(PlanNode from, PlanNode to) {
        if (from == null || to == null || from.location == null || to.location == null) return false;
        float[] d = new float[1];
        android.location.Location.distanceBetween(from.location.latitude, from.location.longitude,
                to.location.latitude, to.location.longitude, d);
        return d[0] <= MAX_METERS;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result = new WalkingRouteResult();
        if (found(option.from, option.to)) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.lines.add(new WalkingRouteLine(option.from.location, option.to.location));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) mListener.onGetWalkingRouteResult(result);
            }
        });
        return true;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result = new DrivingRouteResult();
        if (found(option.from, option.to)) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.lines.add(new DrivingRouteLine(option.from.location, option.to.location));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) mListener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    /**
     * The city set on the option is never read here; only the straight-line distance between the
     * two nodes decides the result, whereas Baidu's transit search plans within the given city.
     */
    public boolean transitSearch(TransitRoutePlanOption option) {
        final TransitRouteResult result = new TransitRouteResult();
        if (found(option.from, option.to)) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.lines.add(new TransitRouteLine(option.from.location, option.to.location));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) mListener.onGetTransitRouteResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}

// Stand-in for the Baidu map bitmap factory (com.baidu.mapapi.map.BitmapDescriptorFactory): wraps a drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}

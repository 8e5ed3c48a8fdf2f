// Stand-in for the Baidu map bitmap descriptor (com.baidu.mapapi.map.BitmapDescriptor): remembers the drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}

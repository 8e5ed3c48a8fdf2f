// Stand-in for the Baidu map overlay options (com.baidu.mapapi.map.OverlayOptions): builds the overlay the map adds.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}

// Stand-in for the Baidu map overlay base (com.baidu.mapapi.map.Overlay): something added to the map.
package com.baidu.mapapi.map;

public class Overlay {
}

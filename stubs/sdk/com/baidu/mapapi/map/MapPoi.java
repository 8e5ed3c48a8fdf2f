// Stand-in for the Baidu map point of interest (com.baidu.mapapi.map.MapPoi): type only, the stand-in map has no POIs.
package com.baidu.mapapi.map;

public class MapPoi {
}

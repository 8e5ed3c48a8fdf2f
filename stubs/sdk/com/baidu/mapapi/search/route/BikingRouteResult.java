// Stand-in for the Baidu biking route result (com.baidu.mapapi.search.route.BikingRouteResult): type only, never produced.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}

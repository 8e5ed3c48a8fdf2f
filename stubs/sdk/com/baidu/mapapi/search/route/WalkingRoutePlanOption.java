// Stand-in for the Baidu walking search request (com.baidu.mapapi.search.route.WalkingRoutePlanOption): start and end node.
package com.baidu.mapapi.search.route;

public class WalkingRoutePlanOption {
    PlanNode from;
    PlanNode to;

    public WalkingRoutePlanOption from(PlanNode node) {
        from = node;
        return this;
    }

    public WalkingRoutePlanOption to(PlanNode node) {
        to = node;
        return this;
    }
}

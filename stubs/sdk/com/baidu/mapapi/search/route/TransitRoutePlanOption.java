// Stand-in for the Baidu transit search request (com.baidu.mapapi.search.route.TransitRoutePlanOption): start node, city and end node.
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {
    PlanNode from;
    PlanNode to;
    String city;

    public TransitRoutePlanOption from(PlanNode node) {
        from = node;
        return this;
    }

    public TransitRoutePlanOption city(String city) {
        this.city = city;
        return this;
    }

    public TransitRoutePlanOption to(PlanNode node) {
        to = node;
        return this;
    }
}

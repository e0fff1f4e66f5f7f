// Stand-in for the AMap 3D map SDK (cannot be had here): a circle on the map.
package com.amap.api.maps.model;

public class Circle {
    private LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }
}

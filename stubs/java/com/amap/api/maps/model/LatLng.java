// Stand-in for the AMap 3D map SDK (cannot be had here, it renders with native libraries): a map point.
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

/*
 * Stand-in for Google Play services (maps): the served maps library is built on AndroidX (its
 * SupportMapFragment is no android.support.v4.app.Fragment) and needs the Play services app,
 * which no device here has (see BUILD.md). Turns points
 * on the map into pixels of the map's view and back, with the Web Mercator projection
 * (256 px world at zoom 0, doubling with each zoom level) centred on the camera target.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.worldSize = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location) - worldX(target) + width / 2.0),
                (int) Math.round(worldY(location) - worldY(target) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - width / 2.0 + worldX(target);
        double y = point.y - height / 2.0 + worldY(target);
        double lng = x / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, lng);
    }
}

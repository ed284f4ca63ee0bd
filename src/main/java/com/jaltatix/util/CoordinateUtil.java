/*
 * Converts a GPS fix from WGS-84 to GCJ-02 and returns points outside China unchanged. wgs2gg
 * first tests the point against the CHINA boxes, less the NOT_CHINA boxes. For a point inside, it
 * computes latitude and longitude offsets from two trigonometric series in the point's distance
 * from 105°E, 35°N. It then turns those offsets into degrees using the Krasovsky ellipsoid's radii
 * at that latitude.
 */
package com.jaltatix.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * WGS-84 (GPS) to GCJ-02, the datum maps of China are drawn in.
 */
public class CoordinateUtil {
    private static final double PI = 3.14159265358979324;
    // Krasovsky 1940 ellipsoid
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static LatLng wgs2gg(Location location) {
        double wgLat = location.getLatitude();
        double wgLon = location.getLongitude();
        if (outOfChina(wgLat, wgLon)) {
            return new LatLng(wgLat, wgLon);
        }
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * PI;
        double magic = Math.sin(radLat);
        // magic becomes 1 - e²·sin²φ, the term both radii of curvature below are built from.
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The latitude offset becomes degrees by dividing by the meridian radius
        // A(1-e²)/(1-e²sin²φ)^1.5 times π/180.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        // The longitude offset uses the prime-vertical radius A/√(1-e²sin²φ), shrunk by cos φ to
        // the radius of the parallel.
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new LatLng(wgLat + dLat, wgLon + dLon);
    }

    // China as boxes {west, south, east, north}, less the neighbours' parts inside them (Taiwan, Vietnam, Mongolia, Russia).
    private static final double[][] CHINA = {{79.4462, 42.889, 96.33, 49.2204}, {109.6872, 39.3742, 135.0002, 54.1415},
            {73.1246, 29.5297, 124.143255, 42.889}, {82.9684, 26.7186, 97.0352, 29.5297},
            {97.0253, 20.4143, 124.3672, 29.5297}, {107.975, 17.9769, 111.9161, 20.4143}};
    private static final double[][] NOT_CHINA = {{119.921265, 21.785006, 122.497559, 25.398623},
            {101.8652, 20.0988, 106.665, 22.284}, {106.4525, 20.4878, 108.051, 21.5422},
            {109.0323, 50.3257, 119.127, 55.8175}, {127.4568, 49.5574, 137.0227, 55.8175},
            {131.2662, 42.5692, 137.0227, 44.8922}};

    /**
     * A point counts as inside only if some CHINA box holds it and no NOT_CHINA box does. For
     * example, 25.0°N 121.5°E lies in the fifth CHINA box but also in the first NOT_CHINA box, so
     * wgs2gg returns it unshifted.
     */
    private static boolean outOfChina(double lat, double lon) {
        return !inBoxes(CHINA, lat, lon) || inBoxes(NOT_CHINA, lat, lon);
    }

    private static boolean inBoxes(double[][] boxes, double lat, double lon) {
        for (double[] box : boxes) {
            // Boxes store longitude first, so lon is compared with indices 0 and 2. Points on an
            // edge count as inside.
            if (lon >= box[0] && lat >= box[1] && lon <= box[2] && lat <= box[3]) {
                return true;
            }
        }
        return false;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320.0 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
                + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}

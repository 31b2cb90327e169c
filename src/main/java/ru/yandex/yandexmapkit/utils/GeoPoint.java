/*
 * Immutable latitude and longitude pair that projects itself onto the integer map-unit grid the
 * tiled surface converts to screen points.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point on the earth in degrees.
 */
public class GeoPoint {

    /** The world is 2^30 map units wide and high. */
    private static final double WORLD = 1 << 30;
    /** Mercator stops here: the map is square. */
    private static final double MAX_LAT = 85.0511287798;

    private final double lat;
    private final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Mercator projection to map units: x grows to the east, y to the south.
     */
    public Point toMapPoint() {
        // Latitude is clamped so the tangent and secant stay finite; longitude is not clamped.
        double la = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
        double rad = Math.toRadians(la);
        double x = (lon + 180.0) / 360.0 * WORLD;
        // For example, (0, 0) gives x = y = 2^29, the centre of the world, while latitude MAX_LAT
        // gives y = 0, the top edge.
        double y = (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * WORLD;
        return new Point(Math.round(x), Math.round(y));
    }
}

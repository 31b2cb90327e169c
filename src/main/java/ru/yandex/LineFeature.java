/*
 * ServiceTile.render fills this from the payload, and the bounding box spans all of the points.
 * styles together with nightMode act as a cache that holds only for the night mode recorded.
 */
package ru.yandex;

/**
 * One traffic line of a service tile: its style, speed, road level, bounding box and points.
 */
public final class LineFeature {

    // Styles per zoom, looked up by TileLineRenderer and cached here.
    public LineStyle[] styles;
    // The night mode that styles were looked up for.
    public boolean nightMode;
    public int styleId;
    public float speed;
    public int level;
    public int minX, minY, maxX, maxY;
    // x, y pairs in absolute map units; coordsCount counts ints, not points.
    public int[] coords;
    public int coordsCount;
}

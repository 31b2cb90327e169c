/*
 * Holds the parsed line features of one service tile, with their count, render version and zoom.
 */
package ru.yandex;

/**
 * The parsed lines of one service tile.
 */
public final class TileRenderData {

    public LineFeature[] features;
    public int featureCount;
    // Rises each time a service tile is rendered, so drawn tiles know they are out of date.
    public int version;
    public int zoom;
}

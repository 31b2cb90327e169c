/*
 * Public counters for tiles, features and points the service tile worker rendered.
 */
package ru.yandex;

/**
 * Counts what the service tile worker has rendered.
 */
public final class TileStatistics {

    public int renderedTiles;
    public int features;
    public int points;

    public TileStatistics() {
    }
}

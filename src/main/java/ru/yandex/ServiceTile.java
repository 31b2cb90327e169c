/*
 * render turns the downloaded payload into a new TileRenderData and publishes it through a
 * volatile field, so readers on other threads see either the old data or the new data in full.
 * Each render stamps its data with a shared, rising version, adds to the optional stats, and
 * repaints the map of the controller that asked for the tile. JamsController.getRenderData writes
 * controller and askedVersion.
 */
package ru.yandex;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * A traffic tile: its data are lines, not a picture.
 *
 * Payload (after the YTLD header, big-endian ints): int featureCount, then per feature
 * int styleId | int speed (Float.floatToIntBits) | int level | int pointCount | pointCount x (int x, int y),
 * the points in absolute map units.
 */
public class ServiceTile extends Tile {

    // Rises with every render of any service tile.
    private static int renderCount = 0;

    private volatile TileRenderData renderData;
    // The controller that asked for this tile; render repaints its map.
    volatile JamsController controller;
    // The service layer's version when the controller last asked for this tile.
    int askedVersion;

    public ServiceTile(Context c, long id, int x, int y, int zoom, int layerId, String requestName, boolean noData) {
        super(c, id, x, y, zoom, layerId, requestName, noData, false);
    }

    /**
     * Parses the payload into new render data and repaints the map. A missing or cut payload
     * gives the features read so far (none without a payload).
     */
    public void render(TileStatistics stats) {
        byte[] payload = getPayload();
        TileRenderData data = new TileRenderData();
        data.zoom = zoom;
        data.features = new LineFeature[0];
        int points = 0;
        // Fewer than 4 bytes cannot hold a count, so the tile gets zero features.
        if (payload != null && payload.length >= 4) {
            int count = Utils.readInt(payload, 0);
            int offset = 4;
            // Each feature takes at least 16 bytes, which bounds a corrupt count.
            if (count < 0 || count > (payload.length - offset) / 16) {
                count = 0;
            }
            // Sized for count, but skipped features leave nulls at the end; featureCount says how
            // many slots are filled.
            data.features = new LineFeature[count];
            for (int i = 0; i < count && offset + 16 <= payload.length; i++) {
                LineFeature feature = new LineFeature();
                feature.styleId = Utils.readInt(payload, offset);
                feature.speed = Float.intBitsToFloat(Utils.readInt(payload, offset + 4));
                feature.level = Utils.readInt(payload, offset + 8);
                int pointCount = Utils.readInt(payload, offset + 12);
                offset += 16;
                // The points must fit in what is left, so 40 bytes allow 5 points. A count that is
                // too large stops the parse and keeps the features read so far.
                if (pointCount < 0 || pointCount > (payload.length - offset) / 8) {
                    break;
                }
                feature.coordsCount = pointCount * 2;
                feature.coords = new int[feature.coordsCount];
                // The bounds start at the extreme values so that the first point sets all four.
                feature.minX = feature.minY = Integer.MAX_VALUE;
                feature.maxX = feature.maxY = Integer.MIN_VALUE;
                for (int j = 0; j < feature.coordsCount; j += 2) {
                    int x = Utils.readInt(payload, offset);
                    int y = Utils.readInt(payload, offset + 4);
                    offset += 8;
                    feature.coords[j] = x;
                    feature.coords[j + 1] = y;
                    if (x < feature.minX) feature.minX = x;
                    if (x > feature.maxX) feature.maxX = x;
                    if (y < feature.minY) feature.minY = y;
                    if (y > feature.maxY) feature.maxY = y;
                }
                // A line needs two points.
                if (pointCount < 2) {
                    continue;
                }
                data.features[data.featureCount++] = feature;
                points += pointCount;
            }
        }
        // The class lock keeps the counter unique across tiles rendered on different threads.
        synchronized (ServiceTile.class) {
            data.version = ++renderCount;
        }
        // Published only once it is complete.
        renderData = data;
        if (stats != null) {
            stats.renderedTiles++;
            stats.features += data.featureCount;
            stats.points += points;
        }
        // Read once into a local, because the volatile field may change in the meantime.
        JamsController jc = controller;
        if (jc != null) {
            jc.getMapController().notifyRepaint();
        }
    }

    /**
     * Null until the tile has been rendered.
     */
    public TileRenderData getRenderData() {
        return renderData;
    }
}

/*
 * Builds the sort key from two package-private tags, written by the owning overlay, and a sequence
 * number fixed at construction.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * A drawable at a point of the map. Equal only to itself, so it can key a HashMap; sorts by the
 * order of its overlay (set by Overlay.prepareDraw), then by creation.
 */
public class OverlayItem implements Comparable {

    /**
     * Shared by all items and raised under the class lock, so every item's seq is distinct and
     * grows with creation order.
     */
    private static int counter = 0;

    private final int seq;
    private GeoPoint geoPoint;
    private Drawable drawable;

    /** The overlay's priority and id, tagged in Overlay.prepareDraw. */
    byte priority;
    int overlayId;

    public OverlayItem(GeoPoint p, Drawable d) {
        geoPoint = p;
        drawable = d;
        synchronized (OverlayItem.class) {
            seq = ++counter;
        }
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint p) {
        geoPoint = p;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Untagged items have priority and overlayId 0 and so sort by seq alone. For example,
     * (priority 0, overlay 3, seq 9) precedes (0, 4, seq 2).
     */
    public int compareTo(Object o) {
        OverlayItem other = (OverlayItem) o;
        if (priority != other.priority) {
            return priority < other.priority ? -1 : 1;
        }
        if (overlayId != other.overlayId) {
            return overlayId < other.overlayId ? -1 : 1;
        }
        if (seq != other.seq) {
            return seq < other.seq ? -1 : 1;
        }
        return 0;
    }
}

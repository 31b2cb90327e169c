/*
 * Layer contract that Tile uses for ordering, visibility, update checks, entry creation and
 * drawing.
 */
package ru.yandex.yandexmapkit.map;

import android.graphics.Canvas;

public interface TileRenderListener {
    boolean needsUpdate(Tile aTile);
    boolean renderTile(Tile aTile, Canvas aCanvas);
    TileRenderEntry createEntry(Tile aTile);
    boolean isVisible();
    byte getPriority();
}

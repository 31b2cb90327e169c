/*
 * Adds the zoom of the drawn data to the base entry, whose constructor receives the listener.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * The traffic layer's state on one map tile: the data version and zoom it was drawn from.
 */
public class RenderEntry extends TileRenderEntry {

    public int dataZoom;

    public RenderEntry(TileRenderListener trl) {
        super(trl);
    }
}

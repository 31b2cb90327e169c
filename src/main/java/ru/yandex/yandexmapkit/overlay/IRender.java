/*
 * Strategy an Overlay holds for painting each of its items onto the map canvas.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Draws one overlay item on the map canvas.
 */
public interface IRender {

    void draw(Canvas c, OverlayItem item);
}

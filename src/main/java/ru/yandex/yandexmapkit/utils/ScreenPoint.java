/*
 * Immutable float pair for pixel coordinates; both values are set once in the constructor and only
 * read afterwards.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point in screen pixels.
 */
public class ScreenPoint {

    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

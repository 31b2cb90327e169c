/*
 * Mutable pair of 64-bit map-unit coordinates whose fields are public and writable.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point in map units.
 */
public class Point {

    public long x;
    public long y;

    public Point() {
    }

    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }
}

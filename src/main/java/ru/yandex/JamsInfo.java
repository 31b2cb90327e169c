/*
 * A plain result holder that JamsController.requestInfo fills and then posts to the UI thread.
 */
package ru.yandex;

/**
 * The traffic info of the tile server: jam level (0 gray, 1 red, 2 yellow, 3 green), jam count
 * and the version of the traffic data.
 */
public final class JamsInfo {

    public int level;
    public int count;
    public int version;
}

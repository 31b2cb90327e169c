/*
 * Holds the scale factor read for one scale entry of TileHeader.
 */
package ru.yandex;

/**
 * One scale entry of a tile header: 100 for HD data, 0 otherwise.
 */
public class TileScaleInfo {

    public int scaleFactor;
}

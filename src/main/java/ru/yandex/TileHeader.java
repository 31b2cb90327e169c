/*
 * Reads the fixed header at the front of a tile's byte array and checks it against the array's
 * length at each step, so every later read stays in bounds. The parsed version, name, scale
 * factors and data offset are left in public fields for the caller, and the payload itself is not
 * copied.
 */
package ru.yandex;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Header in front of tile data. Layout (big-endian, at least 30 bytes in all):
 * 0 magic "YTLD" | 4 int version | 8 int dataOffset | 12 short nameLength, name bytes (UTF-8)
 * | short scaleCount | scaleCount x int scaleFactor | padding up to dataOffset | payload at dataOffset.
 * Malformed data throws IllegalArgumentException.
 */
public class TileHeader {

    private static final int MIN_LENGTH = 30;

    public int version;
    public String name;
    public List scales;
    public int dataOffset;

    public TileHeader(byte[] data) {
        if (data == null || data.length < MIN_LENGTH) {
            throw new IllegalArgumentException("tile header too short");
        }
        // The first four bytes are read as one int and compared with Tile.headerMagic, so data
        // with any other start is refused before any other field is read.
        if (Utils.readInt(data, 0) != Tile.headerMagic) {
            throw new IllegalArgumentException("no tile header magic");
        }
        version = Utils.readInt(data, 4);
        dataOffset = Utils.readInt(data, 8);

        int pos = 12;
        // The two bytes are read as an unsigned value, so a name can be from 0 up to 65535 bytes
        // long.
        int nameLength = readShort(data, pos);
        pos += 2;
        // The extra 2 covers the scale count that follows the name. For example, a 10-byte name
        // needs 14 + 10 + 2 = 26 bytes before the scale entries.
        if (pos + nameLength + 2 > data.length) {
            throw new IllegalArgumentException("tile name past the end");
        }
        name = new String(data, pos, nameLength, Charset.forName("UTF-8"));
        pos += nameLength;

        int scaleCount = readShort(data, pos);
        pos += 2;
        // Each scale entry is a 4-byte int. For example, 3 scales starting at offset 26 need 38
        // bytes.
        if (pos + scaleCount * 4 > data.length) {
            throw new IllegalArgumentException("tile scales past the end");
        }
        scales = new ArrayList();
        for (int i = 0; i < scaleCount; i++) {
            TileScaleInfo info = new TileScaleInfo();
            info.scaleFactor = Utils.readInt(data, pos);
            pos += 4;
            scales.add(info);
        }

        // The payload may start only after the last scale entry, and at most at the end of the
        // array, where it would be empty.
        if (dataOffset < pos || dataOffset > data.length) {
            throw new IllegalArgumentException("bad tile data offset");
        }
    }

    /**
     * Reads two bytes big-endian as an unsigned short in the range 0 to 65535.
     */
    private static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }
}

/*
 * Static helpers: big-endian int decoding, pixel-level colour transforms for tile bitmaps, and
 * range checks for tile coordinates, points and rectangles.
 */
package ru.yandex.yandexmapkit.utils;

import android.content.Context;
import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Helpers shared by the tile pipeline, the traffic layer and the style sheet parser.
 */
public final class Utils {

    /**
     * Highest zoom isTileValid accepts.
     */
    private static final int MAX_ZOOM = 23;

    private Utils() {
    }

    /**
     * Big-endian: the first byte is the highest.
     */
    public static int readInt(byte[] data, int offset) {
        // The & 0xff keeps negative bytes from sign-extending. Bytes 00 00 01 02 give 258.
        // offset+3 must lie inside the array.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static int getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The night look of a decoded tile: inverted and dimmed to a quarter below full brightness.
     */
    public static Bitmap convertFormat(Bitmap bitmap) {
        return mapPixels(bitmap, 192);
    }

    public static Bitmap invertColors(Bitmap bitmap) {
        return mapPixels(bitmap, 255);
    }

    /**
     * Inverts every channel and scales the result to top/255. The source is recycled unless it is the result.
     */
    private static Bitmap mapPixels(Bitmap bitmap, int top) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Inverts each channel, then scales it. With top 192, a red value of 55 becomes 200,
            // then 200*192/255 = 150.
            int r = (255 - ((c >> 16) & 0xff)) * top / 255;
            int g = (255 - ((c >> 8) & 0xff)) * top / 255;
            int b = (255 - (c & 0xff)) * top / 255;
            // Alpha is kept as it is; only the colour channels change.
            pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        // The input is always recycled, so the caller must not use it afterwards and must keep the
        // returned bitmap.
        bitmap.recycle();
        return result;
    }

    public static boolean isTileValid(int x, int y, int zoom) {
        if (zoom < 0 || zoom > MAX_ZOOM) {
            return false;
        }
        // Zoom z has 2^z tiles per axis, so at zoom 2 both x and y must be in 0..3.
        int count = 1 << zoom;
        return x >= 0 && y >= 0 && x < count && y < count;
    }

    public static boolean isPointInRect(int left, int top, int right, int bottom, int x, int y) {
        // All four edges count as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Parses a float from the characters; 0 when they hold none.
     */
    public static float parseFloat(char[] chars, int start, int length) {
        try {
            // trim drops surrounding whitespace; empty or non-numeric text gives 0 instead of an
            // exception.
            return Float.parseFloat(new String(chars, start, length).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the rectangle x, y, w, h meets the tile bitmap.
     */
    public static boolean intersectsTile(int x, int y, int w, int h) {
        int size = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        // The far edges are compared with >=, so a rectangle at x -10 with width 10 touches the
        // tile's left edge and counts as meeting it.
        return x < size && y < size && x + w >= 0 && y + h >= 0;
    }
}

/*
 * Holds the tiles by id in an access-ordered LinkedHashMap, so iteration runs from the least to
 * the most recently used. Two limits are kept. put drops the oldest unchecked tiles past the tile
 * limit. onBitmapSet, told whenever a tile gets a bitmap, counts the bitmaps again and releases
 * the oldest unchecked tiles that hold one, leaving those tiles in the map. Eviction always
 * gathers its victims under the lock and releases them afterwards.
 */
package ru.yandex;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;
import ru.yandex.yandexmapkit.map.TiledSurface;

/**
 * Tiles by id, least recently used first. Past tileCount the oldest tiles that are not visible
 * (checked) are released and dropped; past bitmapCount decoded bitmaps the oldest invisible tile
 * that has one loses it. Used from the UI, render and loader threads. Tiles are released outside
 * the lock, because Tile.release calls back onBitmapRecycled.
 */
public class TileCache {

    private final int tileCount;
    private final int bitmapCount;
    // Access order: get, put and release move a tile to the end.
    private final LinkedHashMap tiles = new LinkedHashMap(64, 0.75f, true);
    /**
     * The running bitmap count; onBitmapSet recounts it when it passes the limit, and it never
     * goes below zero.
     */
    private int bitmaps;

    public TileCache(int tileCount, int bitmapCount) {
        this.tileCount = tileCount;
        this.bitmapCount = bitmapCount;
    }

    public synchronized Tile get(long id) {
        return (Tile) tiles.get(Long.valueOf(id));
    }

    public void put(long id, Tile t) {
        List dropped = new ArrayList();
        synchronized (this) {
            tiles.put(Long.valueOf(id), t);
            // Checked tiles are skipped, so the map can stay above tileCount when the old tiles
            // are visible. With a limit of 64 and 66 tiles of which only one old tile is
            // unchecked, just that one is dropped.
            int excess = tiles.size() - tileCount;
            Iterator it = tiles.values().iterator();
            while (excess > 0 && it.hasNext()) {
                Tile old = (Tile) it.next();
                // The tile just added is never evicted by its own put.
                if (old != t && !old.checked) {
                    it.remove();
                    dropped.add(old);
                    excess--;
                }
            }
        }
        releaseAll(dropped);
    }

    public synchronized void release(Tile t) {
        if (t != null) {
            // Only touches the entry so that it moves to the end; nothing is removed or released.
            tiles.get(Long.valueOf(t.getTileId()));
        }
    }

    public void clear() {
        List all;
        synchronized (this) {
            all = new ArrayList(tiles.values());
            tiles.clear();
            bitmaps = 0;
        }
        releaseAll(all);
    }

    public void removeListener(TileRenderListener l) {
        List all;
        synchronized (this) {
            // The tiles are copied under the lock and called outside it.
            all = new ArrayList(tiles.values());
        }
        for (int i = 0; i < all.size(); i++) {
            ((Tile) all.get(i)).removeRenderListener(l);
        }
    }

    public void freeMemory() {
        List dropped = new ArrayList();
        synchronized (this) {
            Iterator it = tiles.values().iterator();
            while (it.hasNext()) {
                Tile t = (Tile) it.next();
                // These tiles are released but stay in the map.
                if (!t.checked && hasBitmap(t)) {
                    dropped.add(t);
                }
            }
        }
        releaseAll(dropped);
    }

    public void onBitmapSet(Tile t) {
        List dropped = new ArrayList();
        synchronized (this) {
            bitmaps++;
            if (bitmaps > bitmapCount) {
                // Tiles of another cache may report here too, so the bitmaps are counted again.
                bitmaps = 0;
                Iterator it = tiles.values().iterator();
                while (it.hasNext()) {
                    if (hasBitmap((Tile) it.next())) {
                        bitmaps++;
                    }
                }
                // With a limit of 20 and 23 counted, the excess is 3, so up to three of the oldest
                // unchecked holders other than t are released.
                int excess = bitmaps - bitmapCount;
                it = tiles.values().iterator();
                while (excess > 0 && it.hasNext()) {
                    Tile old = (Tile) it.next();
                    if (old != t && !old.checked && hasBitmap(old)) {
                        dropped.add(old);
                        excess--;
                    }
                }
            }
        }
        releaseAll(dropped);
    }

    public synchronized void onBitmapRecycled(Tile t) {
        // The guard stops the count from going negative when a bitmap recycled after a reset or
        // recount was already left out of it.
        if (bitmaps > 0) {
            bitmaps--;
        }
    }

    /**
     * The shared placeholders are not the tile's own bitmap and are never counted.
     */
    private static boolean hasBitmap(Tile t) {
        Bitmap b = t.getBitmap();
        return b != null && b != TiledSurface.emptyBitmap && b != TiledSurface.noMapBitmap;
    }

    private static void releaseAll(List list) {
        for (int i = 0; i < list.size(); i++) {
            ((Tile) list.get(i)).release();
        }
    }
}

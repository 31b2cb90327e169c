/*
 * Runs tile loads on one daemon thread, first in, first out, and passes each tile to
 * TileManager.processTile with true as the second argument. load and the worker share the queue
 * and the thread field under the queue's lock. That is how a worker that ends when idle and a load
 * that starts a new one never both miss a queued job.
 */
package ru.yandex;

import java.util.LinkedList;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;

/**
 * Loads tiles on one background thread, oldest request first, and queues loaded tiles on the
 * surface for decoding. The thread ends after a while without work and starts again with the
 * next load.
 */
public class TileLoader {

    private static final long IDLE_TIME = 10000;

    // Pairs {tile, manager} waiting for the loader thread.
    private final LinkedList queue = new LinkedList();
    /**
     * Set by load when no worker runs, and cleared by the worker under the queue lock just before
     * it ends.
     */
    private Thread thread;

    public TileLoader() {
    }

    /**
     * A tile already waiting is skipped. The check compares references, not equals, and it ignores
     * whether the manager differs.
     */
    public void load(Tile tile, TileManager manager) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                if (((Object[]) queue.get(i))[0] == tile) {
                    return;
                }
            }
            queue.add(new Object[] {tile, manager});
            if (thread == null) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, "ymm-tile-loader");
                thread.setDaemon(true);
                thread.start();
            }
            // Wakes a worker that is waiting in work for new jobs.
            queue.notifyAll();
        }
    }

    /**
     * Once a tile is loaded, this adds it to the map's tiled surface. When there is no surface
     * yet, the tile is dropped.
     */
    public void render(Tile tile, TileManager manager) {
        TiledSurface surface = manager.getMapController().getTiledSurface();
        if (surface == null) {
            return;
        }
        if (tile instanceof ServiceTile) {
            surface.addServiceTile((ServiceTile) tile);
        } else {
            surface.addTile(tile);
        }
    }

    /**
     * End of a batch of loads. Tiles are handed on one by one, so there is nothing to flush.
     */
    public void reset() {
    }

    private void work() {
        while (true) {
            Object[] job;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        // Waits up to 10 s for a job. A notify from load or a timeout both lead to
                        // the emptiness check below.
                        queue.wait(IDLE_TIME);
                    } catch (InterruptedException e) {
                    }
                    // The thread field is cleared while the lock is still held, so a later load
                    // starts a fresh worker instead of queueing for a thread that is gone.
                    if (queue.isEmpty()) {
                        thread = null;
                        return;
                    }
                }
                job = (Object[]) queue.removeFirst();
            }
            try {
                ((TileManager) job[1]).processTile((Tile) job[0], true);
            } catch (Throwable e) {
                // One failing tile must not end the loader.
            }
        }
    }
}

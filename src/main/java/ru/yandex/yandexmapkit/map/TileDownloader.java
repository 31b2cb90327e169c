/*
 * Downloads tile bytes on one daemon thread, first in, first out. Each result is stored on the
 * tile and the tile goes to TileManager.processTile with false as the second argument. download,
 * stop and the worker share the queue and the thread field under the queue's lock. A worker runs
 * only while the thread field names it. This lets stop, or an idle timeout, retire a worker
 * without a newer one being affected. The URL path is built from the tile's sourceKey, zoom, x and
 * y.
 */
package ru.yandex.yandexmapkit.map;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.yandex.ServiceTile;
import ru.yandex.TileManager;

/**
 * Fetches tile data from the tile server on one background thread and hands each tile back to
 * TileManager.processTile. The server's address is the system property yandexmapkit.tile.server;
 * a tile is at {base}/{requestName}/{zoom}/{x}/{y}, with "@2x" for HD map tiles. The thread ends
 * after a while without work, or on stop(), and starts again with the next request.
 */
public class TileDownloader {

    private static final String SERVER_PROPERTY = "yandexmapkit.tile.server";

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    private static final long IDLE_TIME = 10000;

    private final TileManager manager;
    private final LinkedList queue = new LinkedList();
    /**
     * Names the one worker allowed to keep running. stop sets it to null to retire the current
     * worker.
     */
    private Thread thread;

    public TileDownloader(TileManager tm) {
        manager = tm;
    }

    /**
     * Queues the tile for fetching; a tile already waiting is not queued twice.
     */
    public void download(Tile tile) {
        synchronized (queue) {
            // contains uses equals, so a tile that equals one already queued is skipped.
            if (queue.contains(tile)) {
                return;
            }
            queue.add(tile);
            if (thread == null) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, "ymm-tile-downloader");
                thread.setDaemon(true);
                thread.start();
            }
            queue.notifyAll();
        }
    }

    /**
     * Ends the thread after its current fetch. Tiles still waiting go back to status 0 (new), so
     * whoever shows them next loads them again.
     */
    public void stop() {
        List dropped;
        synchronized (queue) {
            // Clearing the field makes the worker return at its next check. notifyAll wakes it if
            // it is waiting.
            thread = null;
            dropped = new ArrayList(queue);
            queue.clear();
            queue.notifyAll();
        }
        // Status is reset outside the lock, after the queue is already empty.
        for (int i = 0; i < dropped.size(); i++) {
            ((Tile) dropped.get(i)).status = 0;
        }
    }

    private void work() {
        while (true) {
            Tile tile;
            synchronized (queue) {
                // Checked on every pass, so a worker retired by stop ends even after a new worker
                // has started.
                if (thread != Thread.currentThread()) {
                    return;
                }
                if (queue.isEmpty()) {
                    try {
                        queue.wait(IDLE_TIME);
                    } catch (InterruptedException e) {
                    }
                    // A wake-up with work, or one caused by stop, goes back round the loop and
                    // through the ownership check above.
                    if (queue.isEmpty() && thread == Thread.currentThread()) {
                        thread = null;
                        return;
                    }
                    continue;
                }
                tile = (Tile) queue.removeFirst();
            }
            try {
                fetch(tile);
            } catch (Throwable e) {
                // One failing tile must not end the downloader.
            }
        }
    }

    /**
     * 200: the body becomes the tile's data. 404: a map tile takes the no-map placeholder, a
     * service tile keeps no data. Any other failure leaves the data as it was.
     */
    private void fetch(Tile tile) {
        boolean service = tile instanceof ServiceTile;
        byte[] data = null;
        int code = -1;
        // With no server set, nothing is fetched. code stays -1 and the data stays null, but the
        // tile is still handed on below.
        String base = System.getProperty(SERVER_PROPERTY);
        if (base != null && base.length() > 0) {
            // A trailing slash is stripped so that the path does not contain "//".
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            String url = base + "/" + tile.sourceKey + "/" + tile.zoom + "/" + tile.tileX + "/" + tile.tileY;
            // For a map tile when Tile.isEnabled() is true, "@2x" is added, giving a path ending
            // "/10/3/5@2x" for zoom 10, x 3, y 5. Service tiles never get it.
            if (Tile.isEnabled() && !service) {
                url += "@2x";
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setUseCaches(false);
                // Only a 200 reads the body. Other codes, 404 included, are kept without reading
                // anything.
                code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    data = readAll(conn.getInputStream());
                }
            } catch (Exception e) {
                // A failure after a 200, for example while reading the body, resets the code. Such
                // a tile then falls into neither branch below.
                code = -1;
                data = null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // An empty body counts as no data, and the tile keeps what it had.
        if (data != null && data.length > 0) {
            tile.setPureData(data);
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND && !service) {
            tile.setPureData(TiledSurface.placeholderColor);
        }

        // Data that has just come from the server is taken as it is, even when older than the
        // layer's version.
        tile.updating = true;
        try {
            // Runs even when nothing was stored, so the manager always hears back about every tile
            // it queued.
            manager.processTile(tile, false);
        } finally {
            // Cleared in finally, so an exception from processTile cannot leave the flag set.
            tile.updating = false;
        }
    }

    /**
     * Reads the stream in 4096-byte chunks until the end, and always closes it, even when a read
     * fails.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

/*
 * Two paths share this class. On the render path, getRenderData finds the service tile for a map
 * tile, starts its load when it is new, stale, or empty after a version change, and keeps a list
 * of loading tiles to tell when a refresh starts or ends. On the info path, a daemon thread waits
 * on infoLock until the layer is shown and the next request time has passed, fetches /jams/info
 * over HTTP, and hands the result to the UI thread, which may raise the layer version and then
 * updates the button. start must come before any info is fetched, and stop retires the thread,
 * which checks its own identity after each wait and after each request.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * The traffic layer of one map: finds the service tile under each map tile, asks the tile
 * manager for it, keeps the style sheet, and fetches the traffic info for the button while the
 * layer is shown.
 */
public final class JamsController {

    /**
     * Read on every request, so a URL set after construction is still used; without it no info is
     * fetched.
     */
    private static final String SERVER_PROPERTY = "yandexmapkit.tile.server";
    private static final long INFO_PERIOD = 60000;
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    private final MapController mapController;
    private final TileManager tileManager;
    private final StyleSheetParser styleSheet;
    private final Handler handler;

    // Service tiles asked for and not yet done (status 3 or 4).
    private final ArrayList loadingTiles = new ArrayList();
    /**
     * The updating state seen last time; when it changes, the button is refreshed through
     * postInfo.
     */
    private boolean lastUpdating;

    private final Object infoLock = new Object();
    /**
     * Volatile because getRenderData reads it without infoLock.
     */
    private volatile boolean visible;
    private boolean started;
    /**
     * The live info thread. A running loop whose own thread no longer matches this field exits,
     * which lets stop and a later start retire it.
     */
    private Thread infoThread;
    // Time of the next info request; 0 asks at once.
    private long nextRequest;
    /**
     * True from the moment a request is scheduled until its answer arrives; it is read without the
     * lock.
     */
    private volatile boolean requestPending;
    private JamsInfo info;
    private JamsButton button;

    public JamsController(MapController mc, TileManager tm) {
        mapController = mc;
        tileManager = tm;
        handler = new Handler(Looper.getMainLooper());
        styleSheet = new StyleSheetParser();
        InputStream in = null;
        try {
            in = mc.getContext().getResources().openRawResource(R.raw.ymk_jams_styles);
            styleSheet.parse(in);
        } catch (Exception e) {
            // Without a style sheet no line has a style, so none is drawn.
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The lines of the service tile at the map tile's place, or null while hidden or while they
     * have not arrived. A new or stale service tile is loaded (downloaded although it is not in the
     * visible grid); until fresh data arrive the old lines stay.
     */
    public TileRenderData getRenderData(Tile mapTile) {
        if (!visible) {
            return null;
        }
        MapLayer layer = mapController.getServiceMapLayer();
        if (layer == null) {
            return null;
        }
        ServiceTile tile;
        boolean post = false;
        // loadingTiles also serves as the lock for the tile bookkeeping, and isUpdating takes the
        // same lock.
        synchronized (loadingTiles) {
            Tile t = tileManager.getTile(mapTile.tileX, mapTile.tileY, mapTile.zoom, layer.layerId);
            // The manager may give another Tile type or null for this layer, and neither has
            // lines.
            if (!(t instanceof ServiceTile)) {
                return null;
            }
            tile = (ServiceTile) t;
            // Status 3 with dataVersion 0: the tile manager found the data older than the layer.
            // Status 4: the server had no data; a raised layer version asks for it once more.
            if (tile.status == 0 || (tile.status == 3 && tile.dataVersion == 0)
                    || (tile.status == 4 && tile.askedVersion != layer.version)) {
                // With controller set, render repaints this map when the tile's data arrive.
                tile.controller = this;
                tile.requested = true;
                // Recording the version means a status 4 tile asks again only after the layer
                // version changes.
                tile.askedVersion = layer.version;
                if (!loadingTiles.contains(tile)) {
                    loadingTiles.add(tile);
                }
                tileManager.loadTile(tile);
            }
            boolean updating = checkUpdating();
            if (updating != lastUpdating) {
                lastUpdating = updating;
                post = true;
            }
        }
        // Called outside the lock, because it only posts to the UI handler.
        if (post) {
            postInfo();
        }
        // While a new load runs this is still the old data, so the stale lines stay until they are
        // replaced.
        return tile.getRenderData();
    }

    /**
     * Drops the tiles that are done; true when one of the rest is refreshing (status 5).
     */
    private boolean checkUpdating() {
        boolean updating = false;
        // Walks backwards so that remove(i) does not shift entries that are still to be visited.
        for (int i = loadingTiles.size() - 1; i >= 0; i--) {
            Tile t = (Tile) loadingTiles.get(i);
            if (t.status == 3 || t.status == 4) {
                loadingTiles.remove(i);
            } else if (t.status == 5) {
                updating = true;
            }
        }
        return updating;
    }

    public StyleSheetParser getStyleSheet() {
        return styleSheet;
    }

    public MapController getMapController() {
        return mapController;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Showing asks for the traffic info at once; either way the map is drawn again (the tile
     * surface drops the lines of a hidden layer).
     */
    public void setVisible(boolean visible) {
        synchronized (infoLock) {
            this.visible = visible;
            if (visible) {
                nextRequest = 0;
                if (started) {
                    // Before start there is no thread, so no request is marked pending.
                    requestPending = true;
                }
                // Wakes the info thread, which waits without a timeout while the layer is hidden.
                infoLock.notifyAll();
            }
        }
        // Posted when hiding too, so the button is refreshed either way.
        postInfo();
        mapController.notifyRepaint();
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    public boolean isUpdating() {
        synchronized (loadingTiles) {
            return checkUpdating();
        }
    }

    /**
     * The button shows the last info at once (this is called on the UI thread); null lets it go.
     */
    public void setJamsButton(JamsButton b) {
        synchronized (infoLock) {
            button = b;
        }
        showInfo();
    }

    /**
     * Starts the thread that asks for the traffic info while the layer is shown: at once, then
     * every 60 seconds.
     */
    public void start() {
        synchronized (infoLock) {
            if (started) {
                return;
            }
            started = true;
            nextRequest = 0;
            if (visible) {
                requestPending = true;
            }
            infoThread = new Thread(new Runnable() {
                public void run() {
                    requestLoop(Thread.currentThread());
                }
            }, "ymm-jams-info");
            // As a daemon thread it never keeps the process alive.
            infoThread.setDaemon(true);
            infoThread.start();
        }
    }

    public void stop() {
        synchronized (infoLock) {
            started = false;
            // The thread may be inside requestInfo; when it returns it sees infoThread has
            // changed, exits and drops its result.
            requestPending = false;
            infoThread = null;
            infoLock.notifyAll();
        }
    }

    private void requestLoop(Thread self) {
        while (true) {
            synchronized (infoLock) {
                // While hidden, wait(0) blocks until notified. While shown, the thread waits for
                // the time left, so a nextRequest 60000 ms ahead waits 60000 ms. An early wake
                // just computes the time again.
                while (infoThread == self) {
                    long wait = nextRequest - System.currentTimeMillis();
                    if (visible && wait <= 0) {
                        break;
                    }
                    try {
                        infoLock.wait(visible ? wait : 0);
                    } catch (InterruptedException e) {
                    }
                }
                if (infoThread != self) {
                    return;
                }
                // Showing the layer during the request sets 0 again and asks once more.
                nextRequest = System.currentTimeMillis() + INFO_PERIOD;
                requestPending = true;
            }
            // Posted with requestPending already true, so the button is refreshed once the request
            // is under way.
            postInfo();
            // Runs without infoLock, so setVisible, stop and the button calls are not held up by
            // the network.
            final JamsInfo result = requestInfo();
            synchronized (infoLock) {
                if (infoThread != self) {
                    return;
                }
                requestPending = false;
            }
            // A null result is passed on as well and replaces the last info.
            handler.post(new Runnable() {
                public void run() {
                    applyInfo(result);
                }
            });
        }
    }

    /**
     * On the UI thread: takes the new info, raises the service layer's version when the traffic
     * data changed (cached service tiles are then fetched again) and shows the info.
     */
    private void applyInfo(JamsInfo result) {
        JamsButton b;
        synchronized (infoLock) {
            info = result;
            b = button;
        }
        MapLayer layer = mapController.getServiceMapLayer();
        // Equal versions leave the layer alone. Version 7 followed by 8 sets 8 and repaints, and
        // getRenderData then finds that status 4 tiles were asked at an older version.
        if (result != null && layer != null && layer.version != result.version) {
            layer.version = result.version;
            mapController.notifyRepaint();
        }
        if (b != null) {
            b.applyInfo(result);
        }
    }

    /**
     * Shows the last info on the button, on the UI thread.
     */
    private void postInfo() {
        handler.post(new Runnable() {
            public void run() {
                showInfo();
            }
        });
    }

    private void showInfo() {
        JamsButton b;
        JamsInfo i;
        // Both fields are read under the lock, but the button is called outside it.
        synchronized (infoLock) {
            b = button;
            i = info;
        }
        if (b != null) {
            // Runs on the UI thread, either posted by postInfo or called directly from
            // setJamsButton.
            b.applyInfo(i);
        }
    }

    /**
     * GET {server}/jams/info, a properties text (level, count, version); null when it fails.
     */
    private JamsInfo requestInfo() {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + "/jams/info").openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Properties p = new Properties();
            InputStream in = conn.getInputStream();
            try {
                p.load(in);
            } finally {
                in.close();
            }
            JamsInfo result = new JamsInfo();
            // A missing key counts as 0; a value that is not a number throws
            // NumberFormatException, which the catch below turns into null.
            result.level = Integer.parseInt(p.getProperty("level", "0").trim());
            result.count = Integer.parseInt(p.getProperty("count", "0").trim());
            result.version = Integer.parseInt(p.getProperty("version", "0").trim());
            // The button has drawables for levels 0 to 3 only.
            if (result.level < 0 || result.level > 3) {
                result.level = 0;
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

/*
 * Keeps a grid of map tiles that covers the current view, paints it, and feeds tiles to a
 * background decoding thread. updateTiles copies position and zoom from the model and works out
 * the tile grid covering the possibly rotated view. It fills nextTiles from the tile manager and
 * then swaps it with currentTiles, which draw paints while holding the same instance lock. Tiles
 * that need decoding or listener rendering go onto a ring queue guarded by queueLock, and the
 * thread started by startRenderThread drains it in run(). Around a zoom gesture, a snapshot of the
 * old grid is scaled over the new one, then faded or cut away piece by piece.
 */
package ru.yandex.yandexmapkit.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.PriorityComparator;
import ru.yandex.ServiceTile;
import ru.yandex.TileManager;
import ru.yandex.TileRenderWorker;
import ru.yandex.TileStatistics;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * run() is the tile decoding loop. draw, updateTiles, setSize and the other methods that change
 * the grid synchronize on this instance, so one never sees the grid half built by another.
 */
public final class TiledSurface implements Runnable {

    private int viewWidth;

    private int viewHeight;

    public final MapModel mapModel;

    private final Paint bitmapPaint;

    private final Paint snapshotPaint;

    /**
     * Ring of service tiles written by addServiceTile. Within this class the read index moves only
     * through the static accessors at the end.
     */
    private ServiceTile[] serviceTiles = new ServiceTile[50];

    private Object serviceTileLock = new Object();

    private int serviceTileRead;

    /**
     * Static, so every surface shares it. It is painted for any cell without a usable bitmap, and
     * reloadPlaceholderBitmaps recycles and replaces it.
     */
    public static Bitmap emptyBitmap;

    /**
     * Static as well. It becomes the bitmap of TileManager.emptyTile, and draw paints it even for
     * a tile that is not checked.
     */
    public static Bitmap noMapBitmap;

    /**
     * Tiles waiting for run(). queueHead is the next write slot and queueTail the next read slot.
     * When head equals tail, a null tail slot means the queue is empty and a filled one means it
     * is full.
     */
    private Tile[] tileQueue = new Tile[50];

    private final Object queueLock;

    private int queueHead;

    private int queueTail;

    /**
     * Source rectangle covering a whole scaled tile bitmap. Every drawBitmap call in draw uses it.
     */
    private Rect tileRect;

    /**
     * Destination rectangle reused for every cell, so draw allocates nothing per tile.
     */
    private RectF tileRectF;

    private MapController mapController;

    /**
     * Grid painted by draw, row-major, with visibleTilesX cells per row starting at originX and
     * originY.
     */
    private Tile[] currentTiles;

    /**
     * Scratch grid that updateTiles fills and then swaps with currentTiles. The array swapped out
     * is cleared first, so each fill starts from null cells.
     */
    private Tile[] nextTiles;

    /**
     * Copy of the grid taken by saveSnapshot. Cells are set to null as new tiles cover them or the
     * animation ends.
     */
    private Tile[] snapshotTiles;

    private int zoom;

    private int mapX;

    private int mapY;

    /**
     * Next slot for addServiceTile; it wraps to 0 at the end of the array.
     */
    private int serviceTileWrite;

    /**
     * Columns and rows of the current grid. setSize seeds them, and each updateTiles that runs
     * while not zooming recomputes them.
     */
    private int visibleTilesX;

    private int visibleTilesY;

    /**
     * View width counted in 128-pixel steps, plus one or two. tilesDown does the same for the
     * height.
     */
    private int tilesAcross;

    private int tilesDown;

    /**
     * On-screen edge length of one tile at the fractional zoomCurrent.
     */
    private float tileSizeScreen;

    /**
     * Screen position of the top-left cell's corner. In the unrotated case it lies between
     * -tileSizeScreen and 0.
     */
    private float originX;

    private float originY;

    private int viewDiagonal;

    /**
     * View centre in screen pixels of the whole map at zoomCurrent.
     */
    private double centerX;

    private double centerY;

    /**
     * Stays -1 until saveSnapshot first runs.
     */
    private float snapshotZoom = -1;

    /**
     * Model gesture flag copied in updateTiles. While it is set, draw paints only a background
     * colour and the snapshot overlay.
     */
    private boolean zooming;

    /**
     * Set when a zoom-in ends. While it is set, run() crops snapshot bitmaps into new tiles that
     * have no data yet.
     */
    private boolean snapshotDissolving;

    private boolean modelDissolving;

    /**
     * Lets updateTiles find the first update after a gesture ends.
     */
    private boolean wasZooming;

    /**
     * Holds one of the ZOOM_ANIM constants. Any value other than none makes draw paint the
     * snapshot overlay.
     */
    private int dissolveState;

    private long dissolveStartTime;

    /**
     * Screen position and cell size of the snapshot grid, recomputed from the zoom change on each
     * update.
     */
    private float overlayOriginX;

    private float overlayOriginY;

    private float overlayTileSize;

    /**
     * Fractional zoom from the model. zoom is the integer level the tiles are fetched at.
     */
    private float zoomCurrent;

    /**
     * Reused for crops in run(); it is only touched while holding the instance lock.
     */
    private final Matrix scaleMatrix;

    /**
     * Snapshot grid's top-left in map units, that is screen pixels times 2^(23 - snapshotZoom), so
     * it stays valid whatever the later zoom.
     */
    private double snapshotOriginX;

    private double snapshotOriginY;

    private float snapshotTileSize;

    private int snapshotVisibleY;

    private int snapshotVisibleX;

    private final TileManager tileStore;

    /**
     * Kept sorted by listenerComparator after every add; processTile walks the list in that order.
     */
    private final List tileRenderListeners = new ArrayList();

    private final PriorityComparator listenerComparator = new PriorityComparator();

    private Thread renderThread;

    private final TileRenderWorker renderWorker;

    /**
     * Set by stopRenderThread. run() leaves its loops when it sees it.
     */
    private boolean stopped;

    private int layerId;

    /**
     * False until the first setSize; draw and updateTiles do nothing before then.
     */
    private boolean ready;

    private TileStatistics statistics;

    public static final byte placeholderColor[] = {15, 15, 15};

    /**
     * Values of dissolveState. Zoom in is chosen when deltaZoom exceeds 0.1, and zoom out
     * otherwise.
     */
    private static final int ZOOM_ANIM_NONE = 0;

    private static final int ZOOM_ANIM_ZOOM_IN = 2;

    private static final int ZOOM_ANIM_ZOOM_OUT = 1;


    /**
     * Builds an idle surface with one-cell grids, an empty queue and loaded placeholders. Nothing
     * is drawn until setSize sets ready, and nothing is decoded until startRenderThread runs.
     */
    public TiledSurface(MapController mapController, MapModel mapModel, TileManager tileStore) {
        renderWorker = new TileRenderWorker(this);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A separate paint because its alpha is faded during a dissolve without dimming the grid.
        snapshotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        snapshotPaint.setAntiAlias(false);
        this.mapController = mapController;
        wasZooming = false;
        snapshotDissolving = false;
        dissolveState = ZOOM_ANIM_NONE;
        currentTiles = new Tile[1];
        nextTiles = new Tile[1];
        snapshotTiles = null;
        queueHead = queueTail = 0;
        this.queueLock = new Object();
        serviceTileWrite = serviceTileRead = 0;
        // Bitmap edge in pixels, truncated by the cast: a base of 256 with factor 1.3 gives 332.
        int sizeTile = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        tileRect = new Rect(0, 0, sizeTile, sizeTile);
        tileRectF = new RectF();
        this.tileStore = tileStore;
        this.mapModel = mapModel;
        reloadPlaceholderBitmaps();
        scaleMatrix = new Matrix();
        // Read under the list's lock so size and get see the same list. With no layers the id is
        // 1.
        synchronized (mapController.mapLayers) {
            layerId = (mapController.mapLayers.size() > 0 ? ((MapLayer) mapController.mapLayers.get(0)).layerId : 1);
        }
        ready = false;
        statistics = new TileStatistics();
    }

    public void startRenderThread() {
        // Cleared first so that a restarted run() loop does not exit at once.
        stopped = false;
        renderThread = new Thread(this);
        renderThread.setName("ymm-img-creator");
        renderThread.start();
        // A second thread runs renderWorker over the service tile ring.
        new Thread(renderWorker, "ymm-service-render").start();
    }

    /**
     * Synchronized like draw, so this surface never paints a placeholder while it is being
     * recycled. Because the bitmaps are static, every surface sees the new ones.
     */
    public synchronized void reloadPlaceholderBitmaps() {
        Resources res = mapController.getContext().getResources();
        int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        if (emptyBitmap != null) {
            emptyBitmap.recycle();
        }
        if (noMapBitmap != null) {
            noMapBitmap.recycle();
        }
        emptyBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.ymk_empty_image, Tile.decodeOptions),
                tileSize, tileSize, true
        );
        noMapBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.ymk_no_map_image, Tile.decodeOptions),
                tileSize, tileSize, true
        );
        // In night mode both placeholders are replaced by the result of Utils.invertColors.
        if(mapController.isNightMode()){
            emptyBitmap = Utils.invertColors(emptyBitmap);
            noMapBitmap = Utils.invertColors(noMapBitmap);
        }
        // TileManager.emptyTile shows the new no-map bitmap, which draw paints even when the tile
        // is unchecked.
        if (TileManager.emptyTile != null) {
            TileManager.emptyTile.setBitmap(noMapBitmap);
        }
    }

    public void addTileRenderListener(final TileRenderListener listener) {
        // Sorting after each insertion keeps processTile's walk in comparator order.
        tileRenderListeners.add(listener);
        Collections.sort(tileRenderListeners, listenerComparator);
    }

    public void removeTileRenderListener(TileRenderListener listener) {
        // The listener is also taken off the tile cache, not only this list.
        tileStore.getCache().removeListener(listener);
        tileRenderListeners.remove(listener);
    }

    /**
     * Recomputes the grid sizes, then runs updateTiles and asks for a repaint. For a width of
     * 1000: 1000 >>> 7 is 7, plus 1 is 8, and 1000 & 127 is 104, which is above zero, so
     * tilesAcross is 9.
     */
    public synchronized void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        viewDiagonal = (int) Math.round(Math.sqrt((viewWidth * viewWidth) + (viewHeight * viewHeight)));
        tilesAcross = (width >>> 7) + 1;
        if ((width & 0x0000007f) > 0) {
            tilesAcross++;
        }
        tilesDown = (height >>> 7) + 1;
        if ((height & 0x0000007f) > 0) {
            tilesDown++;
        }
        // The row count comes from the diagonal, and the grids are square in it, leaving room for
        // a rotated view. For 1000x600 the diagonal is 1166: 9 + 1 + 1, plus 1 for the remainder
        // 14, gives 12 rows, so the grid has 144 cells.
        visibleTilesY = (viewDiagonal >>> 7) + 1;
        visibleTilesY++;
        if ((viewDiagonal & 0x0000007f) > 0) {
            visibleTilesY++;
        }
        visibleTilesX = Math.max(tilesAcross, tilesDown);

        // Since the constructor already set currentTiles, it keeps its cells here; updateTiles
        // replaces it when the lengths differ.
        if (currentTiles == null) {
            currentTiles = new Tile[visibleTilesY * visibleTilesY];
        }
        nextTiles = new Tile[visibleTilesY * visibleTilesY];
        synchronized (queueLock) {
            // The queue grows to four slots per grid cell and never shrinks: 144 cells give 576
            // slots. Tiles still queued are lost with the old array, and updateTiles below offers
            // the visible tiles again.
            if (visibleTilesY * visibleTilesY << 2 > tileQueue.length) {
                tileQueue = new Tile[visibleTilesY * visibleTilesY << 2];
                queueHead = queueTail = 0;
            }
        }
        // Set before updateTiles, which returns at once while ready is false.
        ready = true;
        updateTiles();
        mapController.notifyRepaint();
    }

    /**
     * Paints the current grid, then the snapshot overlay on top while a zoom animation runs. Each
     * cell is drawn half a pixel larger than tileSizeScreen, so neighbouring cells overlap rather
     * than leave rounding gaps.
     */
    public synchronized void draw(Canvas canvas) {
        if (ready) {
            float originX = this.originX;
            float originY = this.originY;
            int visibleTilesX = this.visibleTilesX;
            int visibleTilesY = this.visibleTilesY;
            Tile[] tiles = currentTiles;
            int tileIndex = 0;
            int irow = 0, icol = 0;
            RectF surface = tileRectF;
            // During a gesture the grid is not painted; the background is black in night mode and
            // white otherwise, and the scaled snapshot shows the old view.
            if (zooming) {
                if(mapController.isNightMode()) {
                    canvas.drawColor(Color.BLACK);
                } else {
                    canvas.drawColor(Color.WHITE);
                }
            } else {
                for (; irow < visibleTilesY; irow++) {
                    icol = 0;
                    while (icol < visibleTilesX) {
                        Tile tile = tiles[tileIndex];
                        surface.top = originY;
                        surface.left = originX;
                        surface.bottom = surface.top + tileSizeScreen + 0.5f;
                        surface.right = surface.left + tileSizeScreen + 0.5f;
                        // The placeholder is used when there is no bitmap, when it is recycled, or
                        // when the tile is unchecked (outside the rotated view) and is not showing
                        // the no-map bitmap.
                        if (tile == null || tile.getBitmap() == null || tile.getBitmap().isRecycled() || !(tile.checked || tile.getBitmap() == noMapBitmap)) {
                            canvas.drawBitmap(emptyBitmap, tileRect, surface, bitmapPaint);
                        } else {
                            canvas.drawBitmap(tile.getBitmap(), tileRect, surface, bitmapPaint);
                        }
                        tileIndex++;
                        icol++;
                        originX += tileSizeScreen;
                    }
                    originX = this.originX;
                    originY += tileSizeScreen;
                }
            }
            if (dissolveState != ZOOM_ANIM_NONE) {
                originX = overlayOriginX;
                originY = overlayOriginY;
                tileIndex = 0;
                irow = 0;
                icol = 0;
                surface = tileRectF;
                for (irow = 0; irow < snapshotVisibleY; irow++) {
                    icol = 0;
                    while (icol < snapshotVisibleX) {
                        Tile tile;
                        // Only cells still holding a tile with a bitmap are painted, using
                        // snapshotPaint, whose alpha falls during a fade.
                        if ((tile = snapshotTiles[tileIndex]) != null && tile.getBitmap() != null) {
                            surface.top = originY;
                            surface.left = originX;
                            surface.bottom = surface.top + overlayTileSize + 0.5f;
                            surface.right = surface.left + overlayTileSize + 0.5f;
                            tile.checked = true;
                            tileStore.releaseTile(tile);
                            canvas.drawBitmap(tile.getBitmap(), tileRect, surface, snapshotPaint);
                        }
                        tileIndex++;
                        icol++;
                        originX += overlayTileSize;
                    }
                    originX = overlayOriginX;
                    originY += overlayTileSize;
                }
            }
        }
    }

    /**
     * Call after the tile scale factor changes: the placeholders and tileRect are rebuilt at the
     * new bitmap size.
     */
    public void updateScale() {
        reloadPlaceholderBitmaps();
        int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        tileRect = new Rect(0, 0, tileSize, tileSize);
    }

    /**
     * Returns true when a visible tile has no bitmap yet, shows the placeholder, or lost its
     * bitmap in processTile. The steps run in order: copy the model state, place the snapshot
     * overlay, step the zoom animation, and then, only when not zooming, compute the grid, fetch
     * tiles, queue work, prune the snapshot, uncheck tiles that left the grid, preload a ring and
     * swap grids.
     */
    public synchronized boolean updateTiles() {
        boolean mapTilesAwaited = false;
        if (ready) {
            float deltaZoom;
            // The fields are read together under the model's lock so they come from one state; the
            // rotation is updated first.
            synchronized (mapModel) {
                mapController.getMapRotator().updateRotation();
                zoom = mapModel.getZoom();
                mapX = mapModel.getX();
                mapY = mapModel.getY();
                zooming = mapModel.isZooming();
                deltaZoom = mapModel.getDeltaZoom();
                modelDissolving = mapModel.isDissolving();
                zoomCurrent = mapModel.getZoomCurrent();
            }
            float factorScaleTile = Tile.getFactorScaleTile();
            int sizeTile = Tile.getSizeTile();
            float factorSizeTile = Tile.getFactorSizeTile();

            if (dissolveState != ZOOM_ANIM_NONE || zooming) {
                // z is the scale since the snapshot. snapX is the view centre's offset from the
                // snapshot origin in snapshot pixels, and the overlay is placed so that point
                // stays at the view centre. With a width of 1000, snapshot originX -40, unchanged
                // position and deltaZoom 1: z is 2, snapX is 540, and overlayOriginX is 500 - 1080
                // = -580.
                float z = (float) Math.pow(2, deltaZoom);
                overlayTileSize = snapshotTileSize * z;
                float snapScale = (float) Math.pow(2, 23 - snapshotZoom);
                float snapX = (float) (((double) mapX * factorSizeTile * factorScaleTile - snapshotOriginX) / snapScale);
                float snapY = (float) (((double) mapY * factorSizeTile * factorScaleTile - snapshotOriginY) / snapScale);
                overlayOriginX = (viewWidth >> 1) - z * snapX;
                overlayOriginY = (viewHeight >> 1) - z * snapY;
            }


            if (zooming) {
                snapshotPaint.setAlpha(255);
                snapshotPaint.setFilterBitmap(true);
                // A deltaZoom of 0.05 counts as zoom out; only values above 0.1 count as zoom in.
                dissolveState = deltaZoom > 0.1f ? ZOOM_ANIM_ZOOM_IN : ZOOM_ANIM_ZOOM_OUT;
                wasZooming = true;

            } else {
                if (wasZooming) {
                    wasZooming = false;
                    // On the first update after a gesture, a zoom-in starts cropping from the
                    // snapshot and starts the timer. A zoom-out with deltaZoom above -0.1 drops
                    // the snapshot at once, and a larger zoom-out keeps it for pruning.
                    if (snapshotDissolving = (dissolveState == ZOOM_ANIM_ZOOM_IN)) {
                        dissolveStartTime = System.currentTimeMillis();
                    } else {
                        snapshotDissolving = false;
                        if (mapModel.getDeltaZoom() > -0.1F) {
                            if (snapshotTiles != null) {
                                for (int idx = snapshotTiles.length - 1; idx >= 0; idx--) {
                                    Tile tile;
                                    if ((tile = snapshotTiles[idx]) != null) {
                                        tile.checked = false;
                                        snapshotTiles[idx] = null;
                                    }
                                }
                            }
                            dissolveState = ZOOM_ANIM_NONE;
                        }
                    }
                } else if (dissolveState != ZOOM_ANIM_NONE) {
                    if (modelDissolving) {
                        // The model fade lasts 200 ms, with alpha = 255 - elapsed * 255 / 200. At
                        // 100 ms that is 255 - 127 = 128. Past 200 ms the fade is stopped and the
                        // snapshot cleared.
                        long elapsed = System.currentTimeMillis() - dissolveStartTime;
                        if (elapsed > 200) {
                            mapModel.stopDissolveMap();
                            dissolveState = ZOOM_ANIM_NONE;
                            snapshotDissolving = false;
                            for (int idx = snapshotTiles.length - 1; idx >= 0; idx--) {
                                Tile tile;
                                if ((tile = snapshotTiles[idx]) != null) {
                                    tile.checked = false;
                                    snapshotTiles[idx] = null;
                                }
                            }
                        } else {
                            int alpha = 255 - (int) (elapsed * 255L / 200);
                            snapshotPaint.setAlpha(alpha);
                        }
                    } else if (dissolveState == ZOOM_ANIM_ZOOM_OUT &&
                            (overlayOriginX > viewWidth || overlayOriginX < -snapshotVisibleX * overlayTileSize
                                    || overlayOriginY < -snapshotVisibleY * overlayTileSize || overlayOriginY > viewHeight)) {
                        // Reached for a zoom-out snapshot without a model fade once the overlay
                        // lies wholly off the view. For example, its origin is past viewWidth, or
                        // its right edge (origin plus columns times cell size) is left of 0.
                        for (int idx = snapshotTiles.length - 1; idx >= 0; idx--) {
                            Tile tile;
                            if ((tile = snapshotTiles[idx]) != null) {
                                tile.checked = false;
                                snapshotTiles[idx] = null;
                            }
                        }
                        dissolveState = ZOOM_ANIM_NONE;
                        snapshotDissolving = false;
                    }
                }

                // The map position is divided by 2^(23 - zoomCurrent) to get screen pixels. The
                // tile edge is scaled by 2^(zoomCurrent - zoom), so a 256 edge at zoomCurrent 10.5
                // over zoom 10 is about 362.
                float point = (float) (Math.pow(2, 23 - zoomCurrent));
                centerX = ((double) mapX * factorSizeTile * factorScaleTile) / point;
                centerY = ((double) mapY * factorSizeTile * factorScaleTile) / point;
                float scaledTileSize = sizeTile * factorScaleTile;
                tileSizeScreen = (float) (scaledTileSize * Math.pow(2, zoomCurrent - zoom));
                double viewportLeft = centerX - (viewWidth >> 1);
                double viewportTop = centerY - (viewHeight >> 1);
                // Unrotated, or the thread is stopped: a viewport left of 1000 with 256-pixel
                // tiles gives 1000 % 256 = 232, so originX is -232. A width of 1080 then needs
                // ceil(4.22) + 1 = 6 columns.
                if (stopped || mapController.getMapRotator().getAngle() == 0) {
                    originX = (float) -(viewportLeft % tileSizeScreen) - (viewportLeft < 0 ? tileSizeScreen : 0);
                    originY = (float) -(viewportTop % tileSizeScreen) - (viewportTop < 0 ? tileSizeScreen : 0);
                    visibleTilesX = (int) Math.ceil(viewWidth / tileSizeScreen) + 1;
                    visibleTilesY = (int) Math.ceil(viewHeight / tileSizeScreen) + 1;
                } else {
                    // Bounding box of the rotated viewport
                    float right = (float) (viewportLeft + viewWidth);
                    float bottom = (float) (viewportTop + viewHeight);
                    ScreenPoint center = mapController.getMapRotator().getCenter();
                    float xc = (float) viewportLeft + center.getX();
                    float yc = (float) viewportTop + center.getY();
                    PointF topLeft = mapController.getMapRotator().rotateAround((float) viewportLeft, (float) viewportTop, xc, yc);
                    PointF topRight = mapController.getMapRotator().rotateAround(right, (float) viewportTop, xc, yc);
                    PointF bottomLeft = mapController.getMapRotator().rotateAround((float) viewportLeft, bottom, xc, yc);
                    PointF bottomRight = mapController.getMapRotator().rotateAround(right, bottom, xc, yc);
                    viewportLeft = Math.round(Math.min(Math.min(topLeft.x, topRight.x), Math.min(bottomLeft.x, bottomRight.x)));
                    right = Math.round(Math.max(Math.max(topLeft.x, topRight.x), Math.max(bottomLeft.x, bottomRight.x)));
                    viewportTop = Math.round(Math.min(Math.min(topLeft.y, topRight.y), Math.min(bottomLeft.y, bottomRight.y)));
                    bottom = Math.round(Math.max(Math.max(topLeft.y, topRight.y), Math.max(bottomLeft.y, bottomRight.y)));
                    // The grid origin is placed so the axis-aligned bounding box of the rotated
                    // viewport is fully covered.
                    // As above, a negative bound needs one more tile step to match startX and startY.
                    originX = (float) ((viewWidth >> 1) - (centerX - viewportLeft) - viewportLeft % tileSizeScreen)
                            - (viewportLeft < 0 ? tileSizeScreen : 0);
                    originY = (float) ((viewHeight >> 1) - (centerY - viewportTop) - viewportTop % tileSizeScreen)
                            - (viewportTop < 0 ? tileSizeScreen : 0);
                    right = (float) ((viewWidth >> 1) + (right - centerX) + right % tileSizeScreen);
                    bottom = (float) ((viewHeight >> 1) + (bottom - centerY) + bottom % tileSizeScreen);
                    visibleTilesX = (int) Math.ceil((right - originX) / tileSizeScreen);
                    visibleTilesY = (int) Math.ceil((bottom - originY) / tileSizeScreen);
                }
                // The cast truncates toward zero, so a negative bound steps back one tile: -100 /
                // 256 gives 0, then -1. Cell -1 spans -256..0, which puts its screen left at -156,
                // matching originX.
                int startX = (int) (viewportLeft / tileSizeScreen) - ((viewportLeft < 0) ? 1 : 0);
                int startY = (int) (viewportTop / tileSizeScreen) - ((viewportTop < 0) ? 1 : 0);
                int endX = startX + visibleTilesX;
                int endY = startY + visibleTilesY;

                if (tileStore == null) {
                    return false;
                }
                int idx = 0;
                // Filled row-major, so the cell index is row * visibleTilesX + col, the same order
                // draw and the pruning loop below use.
                for (int y = startY; y < endY; y++) {
                    for (int x = startX; x < endX; x++) {
                        Tile tile = tileStore.getTile(x, y, zoom, layerId);
                        // checked means the tile reaches the rotated view. Unchecked tiles are not
                        // reloaded for statuses 3 to 5, and draw shows them as placeholders.
                        tile.checked = isTileVisible(x, y);
                        nextTiles[idx++] = tile;
                    }
                }
                boolean zoomFinished = true;
                int len = nextTiles.length;
                Tile[] tiles = nextTiles;
                for (Tile curTile : tiles) {
                    if (curTile != null && curTile.checked) {
                        // Stays true only if every checked cell has the 1 or the 4 bit set in
                        // loadedVersion.
                        zoomFinished = zoomFinished && ((curTile.loadedVersion & 1) == 1 || (curTile.loadedVersion & 4) == 4);
                        if (curTile.getOrLoadBitmap() == null || curTile.getOrLoadBitmap() == emptyBitmap) {
                            mapTilesAwaited = true;
                        }
                        // The non-short-circuit | makes processTile run for every checked tile
                        // even after a wait has been found.
                        mapTilesAwaited = processTile(curTile, false) | mapTilesAwaited;
                    }

                }
                boolean animateAwaited = false;
                tileStore.resetRenderer();
                // After a gesture with no fade running: once every visible tile is loaded, a
                // zoom-out hands over to the model's fade and a zoom-in simply ends. Until then a
                // zoom-out prunes its snapshot.
                if (dissolveState != ZOOM_ANIM_NONE && !modelDissolving && !zooming) {
                    if (zoomFinished) {
                        dissolveStartTime = System.currentTimeMillis();
                        snapshotDissolving = false;
                        if (dissolveState == ZOOM_ANIM_ZOOM_OUT) {
                            mapModel.startDissolveMap();
                        } else {
                            dissolveState = ZOOM_ANIM_NONE;
                        }
                    } else if (dissolveState == ZOOM_ANIM_ZOOM_OUT) {
                        // Drop snapshot tiles fully covered by an already loaded tile
                        idx = 0;
                        float x = originX;
                        float y = originY;
                        endX = startX + visibleTilesX;
                        endY = startY + visibleTilesY;

                        for (int py = startY; py < endY; py++) {
                            for (int px = startX; px < endX; px++) {
                                if ((nextTiles[idx].loadedVersion & 1) == 1) {
                                    float ox = overlayOriginX;
                                    float oy = overlayOriginY;
                                    int snapIdx = 0;
                                    float tileBottom = y + tileSizeScreen;
                                    float tileRight = x + tileSizeScreen;
                                    if (snapshotTiles != null) {
                                        for (int ky = 0; ky < snapshotVisibleY; ky++) {
                                            for (int kx = 0; kx < snapshotVisibleX; kx++) {
                                                Tile snapshotTile;
                                                if ((snapshotTile = snapshotTiles[snapIdx]) != null && snapshotTile.getBitmap() != null) {
                                                    // Each snapshot cell is shrunk by 2 pixels on every
                                                    // side and must lie strictly inside a tile with the
                                                    // 1 bit. A 100-pixel cell at (50, 50) becomes (52,
                                                    // 52)-(148, 148).
                                                    int otop = (int) (oy + 2);
                                                    int oleft = (int) (ox + 2);
                                                    int obottom = (int) (otop + overlayTileSize - 4);
                                                    int oright = (int) (oleft + overlayTileSize - 4);
                                                    if (otop > y && oleft > x && obottom < tileBottom && oright < tileRight) {
                                                        snapshotTile.checked = false;
                                                        snapshotTiles[snapIdx] = null;
                                                    }
                                                }
                                                snapIdx++;
                                                ox += overlayTileSize;
                                            }
                                            ox = overlayOriginX;
                                            oy += overlayTileSize;
                                        }
                                    }
                                }
                                idx++;
                                x += tileSizeScreen;
                            }
                            x = originX;
                            y += tileSizeScreen;
                        }
                        // The animation stays on while any snapshot cell still holds a bitmap;
                        // otherwise it ends here.
                        if (snapshotTiles != null) {
                            for (idx = snapshotTiles.length - 1; idx >= 0; idx--) {
                                Tile tile;
                                if ((tile = snapshotTiles[idx]) != null && tile.getBitmap() != null) {
                                    animateAwaited = true;
                                    break;
                                }
                            }
                        }
                        if (!animateAwaited) {
                            dissolveState = ZOOM_ANIM_NONE;
                            snapshotDissolving = false;
                        }
                    }
                }

                // Old-grid tiles with no match in the new grid by x, y, zoom and type are
                // unchecked; emptyTile is skipped.
                for (idx = currentTiles.length - 1; idx >= 0; idx--) {
                    Tile tile;
                    if ((tile = currentTiles[idx]) != null && tile.getBitmap() != null && tile != TileManager.emptyTile) {
                        boolean missing = true;
                        for (int j = len - 1; j >= 0; j--) {
                            Tile next;
                            if ((next = nextTiles[j]) != null && tile.tileX == next.tileX && tile.tileY == next.tileY &&
                                    tile.zoom == next.zoom && tile.type == next.type) {
                                missing = false;
                                break;
                            }
                        }
                        if (missing) {
                            tile.checked = false;
                        }
                    }
                }

                // Preload the ring of tiles around the visible area
                int prevStartX = startX - 1;
                int prevStartY = startY - 1;
                // Side columns run from prevStartY through endY, which includes the corners; the
                // top and bottom rows cover startX to endX - 1. A 6x5 grid preloads 2 * 7 + 2 * 6
                // = 26 tiles.
                for (int py = prevStartY; py < endY + 1; py++) {
                    processTile(tileStore.getTile(prevStartX, py, zoom, layerId), true);
                    processTile(tileStore.getTile(endX, py, zoom, layerId), true);
                }
                for (int px = startX; px < endX; px++) {
                    processTile(tileStore.getTile(px, prevStartY, zoom, layerId), true);
                    processTile(tileStore.getTile(px, endY, zoom, layerId), true);
                }
                tileStore.resetRenderer();

                // The old array is emptied or reallocated at the new length, then becomes the next
                // scratch grid. Because this method is synchronized, draw never sees the swap half
                // done.
                if (currentTiles.length != nextTiles.length) {
                    currentTiles = new Tile[nextTiles.length];
                } else {
                    for (idx = currentTiles.length - 1; idx >= 0; idx--) {
                        currentTiles[idx] = null;
                    }
                }
                Tile[] tmpTiles = currentTiles;
                currentTiles = nextTiles;
                nextTiles = tmpTiles;
            }
        }
        // True if some visible map tile is still waiting for its bitmap
        return mapTilesAwaited;
    }

    public synchronized void setLayerId(int layerId) {
        if (this.layerId != layerId) {
            // Snapshot cells hold tiles of the previous layer, so they are dropped; the next
            // updateTiles fetches the new layer.
            if (snapshotTiles != null && snapshotTiles.length > 0) {
                for (int idx = snapshotTiles.length - 1; idx >= 0; idx--) {
                    snapshotTiles[idx] = null;
                }
            }

            this.layerId = layerId;
        }
    }

    public int getLayerId() {
        return layerId;
    }

    public void repaint() {
        if (mapController != null) {
            mapController.notifyRepaint();
        }
    }

    public void addTile(Tile tile) {
        // The ring is scanned from tail to head for the same tile object, so a tile is never
        // queued twice. Wrapping sets i to -1 so the increment lands on 0: with length 8, tail 6
        // and head 2, slots 6, 7, 0 and 1 are checked.
        synchronized (queueLock) {
            int head = queueHead;
            int tail = queueTail;
            Tile[] queue = tileQueue;
            int queueSize = tileQueue.length;
            // A full queue takes no more; updateTiles offers the tile again.
            if (head == tail && queue[tail] != null) {
                return;
            }
            for (int i = tail; i != head; i++) {
                if (i == queueSize) {
                    i = -1;
                } else if (tile == queue[i]) {
                    return;
                }
            }
            // The tile is written at head, which wraps to 0, and notifyAll wakes run() if it
            // sleeps on queueLock.
            queue[head++] = tile;
            if (head == queueSize) {
                head = 0;
            }
            queueHead = head;
            queueLock.notifyAll();
        }
    }

    /**
     * Ring push for the service tile worker.
     */
    public void addServiceTile(ServiceTile tile) {
        synchronized (serviceTileLock) {
            // The write index wraps without looking at serviceTileRead; notifyAll wakes any thread
            // waiting on serviceTileLock.
            if (serviceTileWrite >= serviceTiles.length) {
                serviceTileWrite = 0;
            }
            serviceTiles[serviceTileWrite++] = tile;
            serviceTileLock.notifyAll();
        }
    }

    private boolean hasPendingTiles() {
        synchronized (queueLock) {
            // A filled tail slot with equal indices is the full case, not the empty one.
            return queueHead != queueTail || tileQueue[queueTail] != null;
        }
    }

    private Tile peekTile() {
        synchronized (queueLock) {
            // The tile stays in its slot while run() works on it, so addTile's duplicate scan
            // still finds it.
            return tileQueue[queueTail];
        }
    }

    /**
     * Takes the tail tile, decodes, crops and renders it under the instance lock, then clears its
     * slot and moves tail on. When the queue is empty it sleeps on queueLock until addTile or
     * stopRenderThread wakes it.
     */
    @Override
    public void run() {
        boolean notifyWaiting = false;
        long lastNotifyTime = 0;
        Tile tile;
        while (!stopped) {
            try {
                while (!stopped && hasPendingTiles()) {
                    // A null tail slot while work is pending is skipped by moving tail on.
                    if ((tile = peekTile()) == null) {
                        synchronized (queueLock) {
                            tileQueue[queueTail++] = null;
                            if (queueTail == tileQueue.length) {
                                queueTail = 0;
                            }
                        }
                        continue;
                    }
                    boolean notifyRepaint = false;
                    // Bitmaps are replaced under the lock that draw holds, so draw never meets
                    // one recycled between its check and its drawBitmap.
                    synchronized (this) {
                        byte loadedV = tile.loadedVersion;
                        byte dataV = tile.dataVersion;

                        // Decoding is needed in three cases: the 4 bit is set and dataVersion is
                        // 1; the 1 bit is clear and there is any data; or needsRedraw.
                        boolean needDecode = (loadedV & 4) == 4 && dataV == 1 || (loadedV & 1) != 1 && tile.dataVersion != 0 || tile.needsRedraw();
                        if (needDecode) {
                            notifyRepaint |= Tile.decodeTile(tile);
                            // Clearing the flag means processTile queues the tile again only after
                            // a new listener change.
                            tile.listenerRemoved = false;
                        }

                        // Cut a scaled part of the snapshot tile as a temporary bitmap
                        if (snapshotDissolving && tile.dataVersion == 0 && (tile.loadedVersion & 4) != 4) {
                            Tile[] snapshotTiles = this.snapshotTiles;
                            int zoomDif, xOffset, yOffset;
                            // The tile at zoom 12, (13, 6), over a snapshot at zoom 10 has zoomDif
                            // 2 and parent (3, 1). Its sub-square is (13 & 3, 6 & 3) = (1, 2);
                            // with 256-pixel bitmaps that means a 64-pixel crop at (64, 128),
                            // scaled by 4. The snapshot zoom is truncated, so 10.7 counts as 10.
                            if ((zoomDif = tile.zoom - (int) snapshotZoom) < 8) {
                                xOffset = tile.tileX >> zoomDif;
                                yOffset = tile.tileY >> zoomDif;
                                if (snapshotTiles != null) {
                                    for (int idx = snapshotTiles.length - 1; idx >= 0; idx--) {
                                        Tile snapTile;
                                        if ((snapTile = snapshotTiles[idx]) != null && snapTile.tileX == xOffset && snapTile.tileY == yOffset) {
                                            if (tile.renderedMask != 0 && snapTile.getPureData() != null) {
                                                Tile.decodeTile(snapTile);
                                            }
                                            Bitmap snapBmp;
                                            if ((snapBmp = snapTile.getBitmap()) != null && snapBmp != emptyBitmap) {
                                                int mask = 1 << zoomDif;
                                                int sizeTile = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
                                                int subTileSize = sizeTile >> zoomDif;
                                                int x = (tile.tileX & mask - 1) * subTileSize;
                                                int y = (tile.tileY & mask - 1) * subTileSize;
                                                float scale = (float) Math.pow(2, zoomDif);
                                                scaleMatrix.setScale(scale, scale);
                                                Bitmap clipped = null;
                                                try {
                                                    // If createBitmap throws, clipped stays null and the
                                                    // tile is left unchanged.
                                                    clipped = Bitmap.createBitmap(snapBmp, x, y, subTileSize, subTileSize, scaleMatrix, true);
                                                } catch (Exception e) {
                                                }
                                                if (clipped != null) {
                                                    tile.setBitmap(clipped);
                                                    // The cropped tile takes the snapshot's bits with 4
                                                    // set and 1 cleared. The 4 bit stops a second crop,
                                                    // and once dataVersion becomes 1 it triggers both a
                                                    // requeue and a real decode.
                                                    tile.loadedVersion = (byte) ((snapTile.loadedVersion | 4) & ~1);
                                                    tile.clearLayers();
                                                }
                                            }

                                            break;

                                        }
                                    }
                                }
                            }
                        }


                        // The | operator makes renderLayers run even when a repaint is already
                        // pending.
                        notifyWaiting |= notifyRepaint | tile.renderLayers();
                    }
                    // While the queue drains, repaints come at most every 250 ms; a request still
                    // pending is sent when the queue empties.
                    if (notifyWaiting && System.currentTimeMillis() - lastNotifyTime > 250) {
                        lastNotifyTime = System.currentTimeMillis();
                        if (!mapModel.isZooming() && !mapModel.isDissolving()) {
                            repaint();
                        } else {
                            mapController.notifyRepaint();
                        }
                        notifyWaiting = false;
                    }

                    synchronized (queueLock) {
                        tileQueue[queueTail++] = null;
                        if (queueTail == tileQueue.length) {
                            queueTail = 0;
                        }
                    }
                }
            } catch (Throwable e) {
                // The tile that failed leaves the queue, so the tiles behind it are still drawn.
                synchronized (queueLock) {
                    tileQueue[queueTail] = null;
                    queueTail = (queueTail + 1) % tileQueue.length;
                }
            }
            synchronized (queueLock) {
                // Emptiness is checked again under queueLock before waiting. Since addTile must
                // hold that lock to notify, a tile added in between cannot be missed.
                if (!hasPendingTiles() && !stopped) {
                    if (notifyWaiting) {
                        if (!mapModel.isZooming() && !mapModel.isDissolving()) {
                            repaint();
                        } else {
                            mapController.notifyRepaint();
                        }
                        notifyWaiting = false;
                        lastNotifyTime = System.currentTimeMillis();
                    }
                    try {
                        // An interrupt is ignored; the outer loop checks stopped again.
                        queueLock.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // On exit every tile reference is released, so the stopped surface holds no bitmaps. It is
        // done under the lock that updateTiles and draw hold, so they never meet a grid half cleared.
        synchronized (this) {
            if (snapshotTiles != null) {
                for (int idx = 0; idx < snapshotTiles.length; idx++) {
                    snapshotTiles[idx] = null;
                }
            }
            for (int idx = 0; idx < currentTiles.length; idx++) {
                currentTiles[idx] = null;
            }
            for (int idx = 0; idx < nextTiles.length; idx++) {
                nextTiles[idx] = null;
            }
            for (int idx = 0; idx < tileQueue.length; idx++) {
                tileQueue[idx] = null;
            }
        }
    }

    public Thread stopRenderThread() {
        // Both locks are notified so that sleeping threads wake and see the flag. The decoding
        // thread is returned, for example to join.
        stopped = true;
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
        synchronized (serviceTileLock) {
            serviceTileLock.notifyAll();
        }
        return renderThread;
    }

    /**
     * Returns true when the tile had a bitmap on entry and has none on exit. Tiles that
     * Utils.isTileValid rejects are ignored, and status 0 is always loaded.
     */
    private boolean processTile(final Tile tile, boolean preload) {
        if (!Utils.isTileValid(tile.tileX, tile.tileY, tile.zoom)) {
            return false;
        }

        // Statuses 3, 4 and 5 are reloaded only for a visible tile without data. Ring preloads
        // pass preload and never reload them.
        if (tile.status == 0 || (tile.status == 5 || tile.status == 3 || tile.status == 4) && tile.dataVersion == 0 && tile.checked && !preload) {
            tileStore.loadTile(tile);
        }
        boolean hadBitmap = tile.getBitmap() != null;
        // Tiles with noData are never queued.
        if (!tile.noData) {
            boolean update = false;
            if (tile.getBitmap() != noMapBitmap) {
                TileRenderListener listener;
                for (int idx = 0; idx < tileRenderListeners.size(); idx++) {
                    listener = (TileRenderListener) tileRenderListeners.get(idx);
                    boolean visible = listener.isVisible();
                    // A hidden listener that rendered this tile, or a visible one whose update is
                    // due and which is now attached, sets listenerRemoved, which queues the tile.
                    if (!visible && tile.isRenderedBy(listener)) {
                        tile.listenerRemoved = true;
                    } else if (visible && listener.needsUpdate(tile)) {
                        tile.addRenderListener(listener);
                        update = true;
                        tile.listenerRemoved = true;
                    }
                }
            }

            // The tile is queued on a listener change, on a missing bitmap with status 3 or 5,
            // when a snapshot crop is due (the same test run() makes), or when a cropped bitmap's
            // data has arrived.
            if (update || tile.listenerRemoved || tile.getBitmap() == null && (tile.status == 3 || tile.status == 5) || snapshotDissolving && tile.dataVersion == 0 && (tile.loadedVersion & 4) != 4
                    || (tile.loadedVersion & 4) == 4 && tile.dataVersion == 1) {
                addTile(tile);
            }
        }
        return hadBitmap && tile.getBitmap() == null;
    }

    /**
     * Does nothing during a gesture. It refreshes the grid, unchecks the old snapshot, copies
     * currentTiles and stores the grid origin in map units. With centerX 5000, width 1000, originX
     * -40 and point 4, the origin is (5000 - 500 - 40) * 4 = 17840.
     */
    public void saveSnapshot() {
        if (!mapModel.isZooming()) {
            // Cleared so run() stops cropping from the snapshot that is being replaced.
            snapshotDissolving = false;
            updateTiles();
            Tile[] ctiles = currentTiles;
            if (snapshotTiles != null) {
                for (int idx = 0; idx < snapshotTiles.length; idx++) {
                    Tile t;
                    if ((t = snapshotTiles[idx]) != null) {
                        t.checked = false;
                    }
                }
            }
            snapshotTiles = new Tile[ctiles.length];
            System.arraycopy(ctiles, 0, snapshotTiles, 0, ctiles.length);
            snapshotVisibleX = visibleTilesX;
            snapshotVisibleY = visibleTilesY;
            snapshotZoom = zoomCurrent;
            float point = (float) Math.pow(2, 23 - zoomCurrent);
            snapshotOriginX = ((centerX - (viewWidth >> 1) + originX) * point);
            snapshotOriginY = ((centerY - (viewHeight >> 1) + originY) * point);
            snapshotTileSize = tileSizeScreen;
        }
    }

    public float getZoomCurrent() {
        return zoomCurrent;
    }

    /**
     * Negative indices are never visible. Otherwise the tile centre is rotated and tested against
     * the view enlarged by a whole tile on every side: a turned tile reaches about 0.71 tile from
     * its centre.
     */
    public boolean isTileVisible(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0) {
            float scaleTile = Tile.getFactorScaleTile();
            float sizeTile = Tile.getFactorSizeTile();
            float tileSize = (float) (Tile.getSizeTile() * scaleTile * Math.pow(2, zoomCurrent - zoom));
            int tileSizeP = (int) (tileSize / 2);
            float point = (float) Math.pow(2, 23 - zoomCurrent);
            // Here centerX and centerY hold the map pixel position of the view's top-left, so left
            // and top are the tile's screen offsets.
            long centerX = (long) ((mapX * sizeTile * scaleTile) / point) - (viewWidth >> 1);
            long centerY = (long) ((mapY * sizeTile * scaleTile) / point) - (viewHeight >> 1);
            int left = (int) ((long) (tileX * tileSize) - centerX);
            int top = (int) ((long) (tileY * tileSize) - centerY);
            // The tile's centre, not its corner, is rotated and tested.
            PointF rotated = mapController.getMapRotator().rotate(left + tileSizeP, top + tileSizeP);
            if (Utils.isPointInRect(-(int) tileSize, -(int) tileSize, viewWidth + (int) tileSize, viewHeight + (int) tileSize, (int) rotated.x, (int) rotated.y)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * scale is screen pixels per map unit, and the model position lands at the view centre. At
     * scale 0.25, a point 1000 units right of it sits 250 pixels right of centre. Rotation is not
     * applied here.
     */
    public PointF toScreenPoint(Point mapPoint) {
        float scale = (Tile.getFactorSizeTile() * Tile.getFactorScaleTile()) / (float) (Math.pow(2, 23 - zoomCurrent));
        float x = (viewWidth >> 1) - (mapX - mapPoint.x) * scale;
        float y = (viewHeight >> 1) - (mapY - mapPoint.y) * scale;
        return new PointF(x, y);
    }

    public PointF toRotatedScreenPoint(Point mapPoint) {
        PointF screenPoint = toScreenPoint(mapPoint);
        screenPoint = mapController.getMapRotator().rotate(screenPoint.x, screenPoint.y);
        return screenPoint;
    }

    /**
     * Measures from the map origin, not the view; screen coordinates are rounded first. With a
     * factor of 1 and zoomCurrent 20, point is 8, so 100.4 becomes 800.
     */
    public Point screenToMap(float screenX, float screenY, Point result) {
        if (result == null) {
            result = new Point();
        }
        float point = (float) (Math.pow(2, 23 - zoomCurrent));
        float sf = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
        result.x = (long) ((Math.round(screenX) / sf) * point);
        result.y = (long) ((Math.round(screenY) / sf) * point);
        return result;
    }

    /**
     * Offsets from the view centre and adds the model position cached by the last updateTiles,
     * reversing toScreenPoint.
     */
    public Point screenToRotatedMap(float screenX, float screenY, Point result) {
        if (result == null) {
            result = new Point();
        }
        float point = (float) (Math.pow(2, 23 - zoomCurrent));
        float sf = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
        result.x = (long) (((Math.round(screenX) - (viewWidth >> 1)) / sf) * point) + mapX;
        result.y = (long) (((Math.round(screenY) - (viewHeight >> 1)) / sf) * point) + mapY;
        return result;
    }

    /**
     * Returns a new Point holding the unrotated coordinates truncated to long; result serves only
     * as scratch for screenToRotatedMap.
     */
    public Point toMapPoint(float screenX, float screenY, Point result) {
        Point mapPoint = screenToRotatedMap(screenX, screenY, result);
        PointF fr = mapController.getMapRotator().unrotate(mapPoint.x, mapPoint.y);
        Point pfr = new Point((long) fr.x, (long) fr.y);
        return pfr;
    }



    /**
     * Notifies the tile store first, then empties both grids, so draw shows placeholders until the
     * next updateTiles; the snapshot is left as it is.
     */
    public synchronized void clearTiles() {
        if (tileStore != null) {
            tileStore.onConfigChanged();
        }

        for (int idx = 0; idx < currentTiles.length; idx++) {
            currentTiles[idx] = null;
        }


        for (int idx = 0; idx < nextTiles.length; idx++) {
            nextTiles[idx] = null;
        }

    }

    /**
     * Static accessors for the service tile ring and flags. Callers share the instance's serviceTileLock.
     */
    public static Object getServiceTileLock(TiledSurface self){
        return self.serviceTileLock;
    }

    public static int getServiceTileRead(TiledSurface self){
        return self.serviceTileRead;
    }

    public static int getServiceTileWrite(TiledSurface self){
        return self.serviceTileWrite;
    }

    public static ServiceTile[] getServiceTiles(TiledSurface self){
        return self.serviceTiles;
    }

    public static int setServiceTileRead(TiledSurface self, int value){
        // Returns the value just assigned.
        return self.serviceTileRead = value;
    }

    public static int nextServiceTileRead(TiledSurface self) {
        // Returns the index before the increment; wrapping it is left to the caller.
        return self.serviceTileRead++;
    }

    public static boolean isStopped(TiledSurface self) {
        // Lets the service worker see stopRenderThread's flag.
        return self.stopped;
    }

    public static TileStatistics getStatistics(TiledSurface self) {
        return self.statistics;
    }

}

package ru.yandex;

import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Creates, caches and drives tiles through loading, rendering and downloading. The most recently
 * constructed manager becomes the static instance.
 */
public final class TileManager {

    private final TileLoader renderer;
    private final MapController mapController;
    public TileCache cache;
    public static TileCache sharedCache;
    private static TileManager instance;
    /**
     * Starts as the opposite of Tile.isEnabled(), so the first refreshCacheSize call always builds a
     * cache.
     */
    private boolean lastHdEnabled = !Tile.isEnabled();
    public static Tile emptyTile;

    public static boolean renderDisabled = false;

    public TileManager(TileLoader renderer, MapController mapController)
    {
        this.mapController = mapController;
        this.renderer = renderer;
        // Registration comes before refreshCacheSize, so getInstance already returns this object
        // while the constructor is still running.
        TileManager.setInstance(this);
        refreshCacheSize();

        // emptyTile is static and shared by every manager. The class lock ensures only one of them
        // creates it.
        synchronized (TileManager.class) 
        {
            if (emptyTile == null) {

                emptyTile = new Tile(mapController.getContext(), -1, -1, -1, -1, -1,
                        "",
                        false, true);
                emptyTile.status = 4;
                emptyTile.setPureData(TiledSurface.placeholderColor);
                emptyTile.setBitmap(TiledSurface.noMapBitmap);
                emptyTile.dataVersion = 1;
                emptyTile.loadedVersion = 1;
            }
        }
    }

    /**
     * Rebuilds the cache only when Tile.isEnabled() differs from the last seen value. Otherwise the
     * current cache is kept as it is.
     */
    public void refreshCacheSize() {
        if (lastHdEnabled != Tile.isEnabled()) {
            lastHdEnabled = Tile.isEnabled();
            int screenTileCount = 0;

            DisplayMetrics display;
            if ((display = mapController.getContext().getResources().getDisplayMetrics()) != null)
            {
                int tileSize = Tile.getSizeTile();
                // Screen size in tiles plus three per axis. For example, 1080x1920 with 256-pixel
                // tiles gives (5+3)*(8+3) = 88.
                screenTileCount = (int) (Math.ceil(display.widthPixels / (double) tileSize) + 3)
                        * (int) (Math.ceil(display.heightPixels / (double) tileSize) + 3);
            }

            // The screen-based count replaces the default only when it is larger.
            int tileCount = Tile.isEnabled() ? 37 : 150;
            if (tileCount < screenTileCount) {
                tileCount = screenTileCount;
            }
            // The traffic tiles of the same places share the cache: room for both layers.
            tileCount *= 2;

            int bitmapCount = Tile.isEnabled() ? 100 : 400;

            // With shared memory, the first shared cache built is reused as is, so later managers
            // never resize it.
            if (MapView.isShareMemory()) {
                if (sharedCache == null) {
                    sharedCache = new TileCache(tileCount, bitmapCount);
                }
                cache = sharedCache;
                return;
            }
            cache = new TileCache(tileCount, bitmapCount);
        }
    }

    /**
     * Returns emptyTile when Utils.isTileValid rejects the coordinates, and null when no layer has this id.
     */
    public Tile getTile(int x, int y, int zoom, int layerId)
    {
        if (Utils.isTileValid(x, y, zoom))
        {
           long tileId = Tile.makeTileId(x,y,zoom,layerId);
           
           Tile tile = cache.get(tileId);
           if (tile == null)
           {
               MapLayer layer = mapController.getMapLayerByLayerId(layerId);
               if (layer==null) return tile;
               if (layer.isService)
               {
                   tile = new ServiceTile(mapController.getContext(), tileId, x, y, zoom, layerId, layer.requestName, true);
               } else {
                   tile = new Tile(mapController.getContext(), tileId, x, y, zoom, layerId, layer.requestName,
                           false, layer.isAllowNightMode ? mapController.isNightMode() : false);
               }
               tile.custom = layer.isCustom;
               // The tile is stored under the same key the lookup uses, so later calls return this
               // object.
               cache.put(tileId, tile);
           } else {
               // A raised layer version marks a finished versioned tile stale, so it is loaded and
               // fetched once more.
               MapLayer layer = mapController.getMapLayerByLayerId(layerId);
               if (layer != null && tile.status == 3 && tile.dataVersion != 0
                       && tile.getTileVersion() != 0 && tile.getTileVersion() < layer.version) {
                   tile.dataVersion = 0;
               }
           }
           return tile;
        }
        return emptyTile;
    }

    public void releaseTile(Tile tile)
    {
        cache.release(tile);
    }

    public static boolean downloadDisabled = false;
    /**
     * 
     * @param tile
     * @param activeMode whether the tile may be requested from the downloader
     */
    public void processTile(Tile tile, boolean activeMode)
    {
        byte[] d = tile.getPureData();
        if (d != null && d.length > 0)
        {
        	boolean doRender = true;

            if (tile.noData)
            {
                tile.dataVersion = 16;
            } else {
                tile.dataVersion = 1;
            }

            MapLayer mapLayer = mapController.getMapLayerByLayerId(tile.type);

            boolean upToDate = true;
            // renderDisabled sends every tile that has data down the not-up-to-date path.
            if (renderDisabled || (mapLayer != null && tile.getTileVersion() < mapLayer.version))
            {
                upToDate = false;
            }
            
            // Check if tile is not in appropriate scale factor.
            else if (!(tile instanceof ServiceTile) 
                    && (d.length >= 8)
                    && ((Tile.isEnabled() ? 100 : 0) != tile.getTileScaleFactor())) 
            {
                // The expected factor is 100 when Tile.isEnabled() is true and 0 otherwise.
                // Data shorter than 8 bytes is not checked.
                upToDate = false;
            }

            if (upToDate)
            {
                if (tile.status == 5) {
                    tile.markLayersChanged();
                }
                tile.status = 3;
            }
            else if (tile.updating)
            {
                tile.status = 3;

                // A tile whose layer is gone keeps the version of its data.
                if (mapLayer != null) {
                    tile.setTileVersion(mapLayer.version);
                }

            } else {

                // When downloading is not allowed, status keeps its value but rendering is still
                // skipped.
                if (!downloadDisabled && activeMode) {
                    tile.status = 5;
                    mapController.getTileDownloader().download(tile);
                }
                doRender = false;
            }

            tile.loaded = true;
            
            if (activeMode) {
                if (tile.checked && tile.status != 5 && doRender)
                {
                    renderer.render(tile, this);
                }
            } else  {
                try { // protecting against calls when mapController still not initialized. 
                    mapController.getTiledSurface().repaint();
                    if (tile.status != 5 && doRender)
                    {
                        renderer.render(tile, this);
                    }
                }
                catch (Exception e) {}
            }
        } else {

            try {
                if (activeMode) {
                    if (!downloadDisabled && !tile.custom){

                        // Only requested tiles, or checked ones that are currently visible, are
                        // requested. Others get status 3 without a request.
                        if (tile.requested || (tile.checked && mapController.isTileVisible(tile))) {
                            tile.status = 2;
                            mapController.getTileDownloader().download(tile);

                        } else {
                            tile.status = 3;
                        }
                    } else {
                        tile.status = 3;
                    }
                } else {
                    tile.status = 4;
                }
            } catch (Exception e) {
                // Any exception in this branch, including one from the downloader, leaves the tile
                // in state 4.
                tile.status = 4;
            }
        }
    }

    public void loadTile(Tile tile){

        // Setting status to 1 before load means repeated calls do not load the same tile again.
        if (tile.status == 0 ||
                tile.dataVersion == 0){

            tile.status = 1;

            renderer.load(tile, this);
        }
    }

    public TileCache getCache() {
        return cache;
    }

    public void resetRenderer(){
        renderer.reset();
    }
    
    public void onConfigChanged(){
        // The old cache is emptied, but it is replaced only if Tile.isEnabled() has changed since the last
        // refresh.
        cache.clear();
        refreshCacheSize();
    }

    public MapController getMapController() {
        return mapController;
    }

    public static void setInstance(TileManager inst){
        instance = inst;
    }
    
    public static TileManager getInstance() {
       return instance;
    }
}

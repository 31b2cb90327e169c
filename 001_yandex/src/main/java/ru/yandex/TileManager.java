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
     * Starts as the opposite of Tile.j(), so the first refreshCacheSize call always builds a
     * cache.
     */
    private boolean lastNightMode = !Tile.j();
    public static Tile emptyTile;

    public static boolean renderDisabled = false;

    public TileManager(TileLoader _renderer, MapController _mapProducer)
    {
        mapController = _mapProducer;
        renderer = _renderer;
        // Registration comes before refreshCacheSize, so getInstance already returns this object
        // while the constructor is still running.
        TileManager.setInstance(this);
        refreshCacheSize();

        // emptyTile is static and shared by every manager. The class lock ensures only one of them
        // creates it.
        synchronized (TileManager.class) 
        {
            if (emptyTile == null) {

                emptyTile = new Tile(_mapProducer.getContext(), -1, -1, -1, -1, -1,
                        "",
                        false, true);
                emptyTile.l = 4;
                emptyTile.a(TiledSurface.c);
                emptyTile.a(TiledSurface.b);
                emptyTile.k = 1;
                emptyTile.h = 1;
            }
        }
    }

    /**
     * Rebuilds the cache only when Tile.j() differs from the last seen value. Otherwise the
     * current cache is kept as it is.
     */
    public void refreshCacheSize() {
        if (lastNightMode != Tile.j()) {
            lastNightMode = Tile.j();
            int id = 0;

            DisplayMetrics display;
            if ((display = mapController.getContext().getResources().getDisplayMetrics()) != null)
            {
                int atileSize = Tile.getSizeTile();
                // Screen size in tiles plus three per axis. For example, 1080x1920 with 256-pixel
                // tiles gives (5+3)*(8+3) = 88.
                id = (int) (Math.ceil(display.widthPixels / (double) atileSize) + 3)
                        * (int) (Math.ceil(display.heightPixels / (double) atileSize) + 3);
            }

            // The screen-based count replaces the default only when it is larger.
            int tileCount = Tile.j() ? 37 : 150;
            if (tileCount < id) {
                tileCount = id;
            }

            id = Tile.j() ? 100 : 400;

            // With shared memory, the first shared cache built is reused as is, so later managers
            // never resize it.
            if (MapView.isShareMemory()) {
                if (sharedCache == null) {
                    sharedCache = new TileCache(tileCount, id);
                }
                cache = sharedCache;
                return;
            }
            cache = new TileCache(tileCount, id);
        }
    }

    /**
     * Returns emptyTile when Utils.a rejects the coordinates, and null when no layer has this id.
     */
    public Tile getTile(int x, int y, int zoom, int layerId)
    {
        if (Utils.a(x, y, zoom))
        {
           long agicNum = Tile.a(x,y,zoom,layerId);
           
           Tile tile = cache.get(agicNum);
           if (tile == null)
           {
               MapLayer layer = mapController.getMapLayerByLayerId(layerId);
               if (layer==null) return tile;
               if (layer.isService)
               {
                   tile = new ServiceTile(mapController.getContext(), agicNum, x, y, zoom, layerId, layer.requestName, true);
               } else {
                   tile = new Tile(mapController.getContext(), agicNum, x, y, zoom, layerId, layer.requestName,
                           false, layer.isAllowNightMode ? mapController.isNightMode() : false);
               }
               tile.g = layer.isCustom;
               // The tile is stored under the same key the lookup uses, so later calls return this
               // object.
               cache.put(agicNum, tile);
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
        byte[] d = tile.e();
        if (d != null && d.length > 0)
        {
        	boolean doRender = true;

            if (tile.e)
            {
                tile.k = 16;
            } else {
                tile.k = 1;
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
                    && ((Tile.j() ? 2 : 1) * 100 - 100 != tile.getTileScaleFactor())) 
            {
                // The expected factor is (2-1)*100 = 100 when Tile.j() is true and 0 otherwise.
                // Data shorter than 8 bytes is not checked.
                upToDate = false;
            }

            if (upToDate)
            {
                if (tile.l == 5) {
                    tile.a();
                }
                tile.l = 3;
            }
            else if (tile.t)
            {
                tile.l = 3;

                tile.a(mapLayer.version);

            } else {

                // When downloading is not allowed, l keeps its value but rendering is still
                // skipped.
                if (!downloadDisabled && activeMode) {
                    mapController.getTileDownloader().a(tile);
                    tile.l = 5;
                }
                doRender = false;
            }

            tile.v = true;
            
            if (activeMode) {
                if (tile.u && tile.l != 5 && doRender)
                {
                    renderer.render(tile, this);
                }
            } else  {
                try { // protecting against calls when mapController still not initialized. 
                    mapController.getTiledSurface().f();
                    if (tile.l != 5 && doRender)
                    {
                        renderer.render(tile, this);
                    }
                }
                catch (Exception e) {}
            }
        } else {

            try {
                if (activeMode) {
                    if (!downloadDisabled && !tile.g){

                        // Only tiles with x set, or with w set that are currently visible, are
                        // requested. Others get state 3 without a request.
                        if (tile.x || (tile.w && mapController.isTileVisible(tile))) {
                            tile.l = 2;
                            mapController.getTileDownloader().a(tile);

                        } else {
                            tile.l = 3;
                        }
                    } else {
                        tile.l = 3;
                    }
                } else {
                    tile.l = 4;
                }
            } catch (Exception e) {
                // Any exception in this branch, including one from the downloader, leaves the tile
                // in state 4.
                tile.l = 4;
            }
        }
    }

    public void loadTile(Tile tile){

        // Setting l to 1 before load means repeated calls do not load the same tile again.
        if (tile.l == 0 ||
                tile.k == 0){

            tile.l = 1;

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
        // The old cache is emptied, but it is replaced only if Tile.j() has changed since the last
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

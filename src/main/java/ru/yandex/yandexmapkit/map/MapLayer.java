/*
 * Holds one layer's settings. MapController builds the map and jams layers from it, and each
 * version starts at 0.
 */
package ru.yandex.yandexmapkit.map;

/**
 * One layer of tiles on the tile server. A raised version makes tiles whose header holds an older
 * version fetch their data once more.
 */
public class MapLayer {

    public int layerId;
    /**
     * MapController.getServiceMapLayer returns the first layer that has this set.
     */
    public boolean isService;
    public String requestName;
    public boolean isCustom;
    public boolean isAllowNightMode;
    // Written by the traffic info thread, read by the loader and downloader threads.
    public volatile int version;

    public MapLayer(int layerId, String requestName, boolean isService, boolean isCustom, boolean isAllowNightMode) {
        this.layerId = layerId;
        this.requestName = requestName;
        this.isService = isService;
        this.isCustom = isCustom;
        this.isAllowNightMode = isAllowNightMode;
        this.version = 0;
    }
}

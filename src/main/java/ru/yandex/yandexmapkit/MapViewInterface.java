/*
 * Implemented by MapSurfaceView. MapController asks for repaints through it.
 */
package ru.yandex.yandexmapkit;

/**
 * What MapView and MapController need from the view that draws the map.
 */
public interface MapViewInterface {

	MapController getMapController();

	void notifyRepaint();
}

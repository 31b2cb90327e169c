/*
 * Holds the map's position and zoom, with every access synchronized on the instance. MapController
 * changes it during scrolls and zoom animations, and the render side reads it. For a compound
 * read, such as x and y together, callers lock the model themselves. The order of a zoom is
 * startZoom, then setDeltaZoom, then setZoom. startDissolveMap and stopDissolveMap only set and
 * clear a flag that the drawing code reads.
 */
package ru.yandex.yandexmapkit;

/**
 * The map position: centre in map units (the world is 2^30 wide, zoom 0 is one 128-pixel tile), the
 * zoom level, and the state of a zoom animation. A zoom moves deltaZoom from 0 towards +1 or -1 and
 * then lands on the new zoom; deltaZoom keeps its last value until the next zoom starts, because the
 * snapshot dissolve after landing still scales by it. Readers lock on this object.
 */
public final class MapModel {

	public static final int MIN_ZOOM = 0;
	public static final int MAX_ZOOM = 17;
	/**
	 * The world spans 2^30 units on each axis, and valid centre coordinates run from 0 to 2^30 -
	 * 1.
	 */
	private static final int WORLD_SIZE = 1 << 30;

	private int zoom;
	private int x;
	private int y;
	private boolean zooming;
	private float deltaZoom;
	private float zoomCurrent;
	private boolean dissolving;

	public MapModel(long x, long y, int zoom) {
		// setZoom runs after setCenter and sets zoomCurrent. The constructor needs no other step
		// to have a consistent state.
		setCenter(x, y);
		setZoom(zoom);
	}

	public synchronized int getZoom() {
		return zoom;
	}

	public synchronized int getX() {
		return x;
	}

	public synchronized int getY() {
		return y;
	}

	public synchronized boolean isZooming() {
		return zooming;
	}

	public synchronized float getDeltaZoom() {
		return deltaZoom;
	}

	/**
	 * The zoom being shown: the zoom level plus the animation's delta while zooming.
	 */
	public synchronized float getZoomCurrent() {
		return zoomCurrent;
	}

	public synchronized boolean isDissolving() {
		return dissolving;
	}

	public synchronized void startDissolveMap() {
		dissolving = true;
	}

	public synchronized void stopDissolveMap() {
		dissolving = false;
	}

	/**
	 * The centre stays inside the world.
	 */
	public synchronized void setCenter(long x, long y) {
		// Clamped, not wrapped: x = -5 becomes 0, and x = 2^30 + 7 becomes 2^30 - 1.
		this.x = (int) Math.max(0, Math.min(WORLD_SIZE - 1, x));
		this.y = (int) Math.max(0, Math.min(WORLD_SIZE - 1, y));
	}

	/**
	 * Lands on a zoom level: the animation ends, deltaZoom keeps its value.
	 */
	public synchronized void setZoom(int zoom) {
		// Out-of-range levels are clamped, so 20 becomes 17 and -1 becomes 0.
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		zoomCurrent = this.zoom;
		zooming = false;
	}

	public synchronized void startZoom() {
		zooming = true;
		// Resets deltaZoom and cancels any dissolve left from the last zoom.
		deltaZoom = 0;
		dissolving = false;
	}

	public synchronized void setDeltaZoom(float deltaZoom) {
		this.deltaZoom = deltaZoom;
		// zoomCurrent is the landed zoom plus the delta. For example, zoom 10 with delta -0.5
		// shows as 9.5.
		zoomCurrent = zoom + deltaZoom;
	}
}

/*
 * Builds and joins the map's parts: the model, the rotator, the tile manager, the downloader, the
 * tiled surface, the overlays and the traffic controller. It then turns input into changes of the
 * model's centre and zoom. Touch and trackball events go to the overlays first, and what they
 * leave becomes a scroll, a zoom or a tap. startAll and stopAll start and stop the background
 * parts as one unit. The view calls drawMap before drawOverlays for each frame. Zoom steps run on
 * the main looper, and every change to centre or zoom ends in notifyRepaint.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.yandex.JamsController;
import ru.yandex.TileLineRenderer;
import ru.yandex.TileLoader;
import ru.yandex.TileManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.MapRotator;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileDownloader;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * Joins the parts of one map: the model, the rotator, the tile store with its loader and downloader,
 * the tiled surface, the overlays and the traffic layer. It moves and zooms the map on touch, draws
 * it for the view and owns the built-in screen buttons.
 */
public class MapController {
	/**
	 * The ids of the two layers built in the constructor, as looked up with getMapLayerByLayerId.
	 */
	public static final int MAP_LAYER_ID = 1;
	public static final int JAMS_LAYER_ID = 2;
	/**
	 * A zoom animates over 8 steps spaced 30 ms apart, about 210 ms in all.
	 */
	private static final int ZOOM_STEPS = 8;
	private static final long ZOOM_STEP_MS = 30;
	/**
	 * Pixels scrolled per unit of trackball movement.
	 */
	private static final float TRACKBALL_STEP = 20;
	private static final int START_ZOOM = 10;
	private static final double START_LAT = 55.7522;
	private static final double START_LON = 37.6156;
	private static final double EQUATOR_METERS = 40075016.686;
	/**
	 * The width in pixels that the scale label describes.
	 */
	private static final int SCALE_WIDTH_PX = 100;

	/**
	 * The map layers, base map first. Readers lock on the list.
	 */
	public final List mapLayers = new ArrayList();

	private final MapViewInterface mapView;
	private final MapView parent;
	private final Context context;
	private final MapModel mapModel;
	private final MapRotator mapRotator;
	private final TileManager tileManager;
	private final TileDownloader tileDownloader;
	private final TiledSurface tiledSurface;
	private final OverlayManager overlayManager;
	private final JamsController jamsController;
	private final Handler handler;
	private final GestureDetector gestureDetector;

	private boolean nightMode;
	/**
	 * Set on each DOWN and kept until the next DOWN, so that it covers the whole gesture.
	 */
	private boolean overlayTookDown;
	/**
	 * Keeps startAll and stopAll from running twice. It also tells buttons inflated later whether
	 * to blink.
	 */
	private boolean started;
	private int width;
	private int height;

	private View screenButtons;
	private JamsButton jamsButton;
	private View findMeButton;
	private View zoomInButton;
	private View zoomOutButton;
	private TextView scaleView;

	public MapController(MapViewInterface view, MapView parent) {
		this.mapView = view;
		this.parent = parent;
		this.context = parent.getContext();
		Point start = new GeoPoint(START_LAT, START_LON).toMapPoint();
		mapModel = new MapModel(start.x, start.y, START_ZOOM);
		mapRotator = new MapRotator(this);
		mapLayers.add(new MapLayer(MAP_LAYER_ID, "map", false, false, true));
		mapLayers.add(new MapLayer(JAMS_LAYER_ID, "jams", true, false, false));
		// The tile manager is built first because the downloader, the surface and the traffic
		// controller all take it.
		tileManager = new TileManager(new TileLoader(), this);
		tileDownloader = new TileDownloader(tileManager);
		tiledSurface = new TiledSurface(this, mapModel, tileManager);
		overlayManager = new OverlayManager(this);
		jamsController = new JamsController(this, tileManager);
		tiledSurface.addTileRenderListener(new TileLineRenderer(jamsController));
		// Runs on the main looper, so gesture callbacks and zoom steps happen on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		gestureDetector = new GestureDetector(context, new GestureListener(), handler);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns the first layer with that id, or null when none matches.
	 */
	public MapLayer getMapLayerByLayerId(int layerId) {
		synchronized(mapLayers) {
			for(int i = 0; i < mapLayers.size(); i++) {
				MapLayer layer = (MapLayer) mapLayers.get(i);
				if(layer.layerId == layerId) {
					return layer;
				}
			}
		}
		return null;
	}

	/**
	 * With the two layers built here, this returns the jams layer, the first one marked as a
	 * service layer. It returns null if no such layer is present.
	 */
	public MapLayer getServiceMapLayer() {
		synchronized(mapLayers) {
			for(int i = 0; i < mapLayers.size(); i++) {
				MapLayer layer = (MapLayer) mapLayers.get(i);
				if(layer.isService) {
					return layer;
				}
			}
		}
		return null;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	/**
	 * Placeholders are inverted and every tile is made again, so map tiles are decoded in the new look.
	 */
	public void setNightMode(boolean nightMode) {
		if(this.nightMode != nightMode) {
			this.nightMode = nightMode;
			tiledSurface.reloadPlaceholderBitmaps();
			tiledSurface.clearTiles();
			notifyRepaint();
		}
	}

	public TileDownloader getTileDownloader() {
		return tileDownloader;
	}

	public TiledSurface getTiledSurface() {
		return tiledSurface;
	}

	/**
	 * A tile of another zoom level never counts as visible, even where its x and y fall inside the
	 * view.
	 */
	public boolean isTileVisible(Tile tile) {
		return tile.zoom == mapModel.getZoom() && tiledSurface.isTileVisible(tile.tileX, tile.tileY);
	}

	public MapRotator getMapRotator() {
		return mapRotator;
	}

	public MapModel getMapModel() {
		return mapModel;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public void notifyRepaint() {
		mapView.notifyRepaint();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void surfaceCreated() {
		notifyRepaint();
	}

	/**
	 * Without a surface nothing is shown, so bitmaps of tiles out of view are let go.
	 */
	public void surfaceDestroyed() {
		tileManager.getCache().freeMemory();
	}

	/**
	 * The jams button exists only after initializeScreenButtons, hence the null check.
	 */
	public synchronized void startAll() {
		if(!started) {
			started = true;
			tiledSurface.startRenderThread();
			overlayManager.resume();
			jamsController.start();
			if(jamsButton != null) {
				jamsButton.enableBlink();
			}
		}
	}

	public synchronized void stopAll() {
		if(started) {
			started = false;
			tiledSurface.stopRenderThread();
			// Waiting downloads are dropped here, and their tiles go back to status 0.
			tileDownloader.stop();
			overlayManager.destroyed();
			jamsController.stop();
			if(jamsButton != null) {
				jamsButton.disableBlink();
			}
		}
	}

	/**
	 * A zero or negative size is stored but not passed to the surface.
	 */
	public void sizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
		if(width > 0 && height > 0) {
			tiledSurface.setSize(width, height);
		}
	}

	/**
	 * Draws the tiles turned by the rotator's angle around the view centre.
	 */
	public void drawMap(Canvas canvas) {
		canvas.save();
		// Turns around the view centre by the angle fixed at the last updateRotation. restore then
		// takes the turn away again, so overlays are drawn unrotated.
		canvas.rotate(mapRotator.getAngle(), width / 2f, height / 2f);
		tiledSurface.draw(canvas);
		canvas.restore();
	}

	/**
	 * Draws the overlay items in their sorted order.
	 */
	void drawOverlays(Canvas canvas) {
		Map renderers = overlayManager.prepareDraw();
		Object[] keys = renderers.keySet().toArray(new OverlayItem[0]);
		// Arrays.sort needs the OverlayItem keys to be Comparable with each other. The sorted
		// order is the drawing order, so later items paint over earlier ones.
		Arrays.sort(keys);
		for(Object o: keys) {
			((IRender) renderers.get(o)).draw(canvas, (OverlayItem) o);
		}
	}

	/**
	 * Overlays see the event first; the gestures that none of them takes move and zoom the map.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if(overlayManager.onTouchEvent(event)) {
			return true;
		}
		// Masks off the pointer index so that multi-touch actions compare as their base action.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if(action == MotionEvent.ACTION_DOWN) {
			// The rest of a gesture whose DOWN an overlay took stays away from the detector too.
			overlayTookDown = overlayManager.onDown(event.getX(), event.getY());
		}
		// An overlay that takes the UP ends the event here, before the detector can report it as a
		// tap.
		if(action == MotionEvent.ACTION_UP && overlayManager.onUp(event.getX(), event.getY())) {
			return true;
		}
		if(!overlayTookDown) {
			gestureDetector.onTouchEvent(event);
		}
		// Always true, so the view keeps getting the rest of every gesture.
		return true;
	}

	public boolean onTrackballEvent(MotionEvent event) {
		if(!overlayManager.onTrackballEvent(event)) {
			scrollMap(event.getX() * TRACKBALL_STEP, event.getY() * TRACKBALL_STEP);
		}
		return true;
	}

	/**
	 * Moves the centre by a distance in screen pixels, turned back by the map's angle.
	 */
	public void scrollMap(float dx, float dy) {
		// The drag is turned by minus the map's angle so it follows the rotated map. At 90
		// degrees, a drag of dx = 10 becomes a move of 0 along x and -10 along y.
		double rad = Math.toRadians(-mapRotator.getAngle());
		double mx = dx * Math.cos(rad) - dy * Math.sin(rad);
		double my = dx * Math.sin(rad) + dy * Math.cos(rad);
		// Map units per screen pixel at the zoom being shown: 2^30 units divided by 128 * 2^zoom
		// pixels gives 2^(23 - zoom). At zoom 10 with both tile factors 1, one pixel is 8192
		// units.
		double units = Math.pow(2, 23 - mapModel.getZoomCurrent()) / (Tile.getFactorSizeTile() * Tile.getFactorScaleTile());
		synchronized(mapModel) {
			// Locked so that reading x and y and writing the new centre happen as one step against
			// other users of the model. setCenter then clamps the result to the world.
			mapModel.setCenter(mapModel.getX() + Math.round(mx * units), mapModel.getY() + Math.round(my * units));
		}
		updateScaleView();
		notifyRepaint();
	}

	public void setCenter(GeoPoint geoPoint) {
		Point point = geoPoint.toMapPoint();
		mapModel.setCenter(point.x, point.y);
		updateScaleView();
		notifyRepaint();
	}

	public void zoomIn() {
		zoom(1);
	}

	public void zoomOut() {
		zoom(-1);
	}

	/**
	 * Saves the snapshot, then moves deltaZoom towards the direction in steps on the UI thread and lands
	 * on the next zoom level.
	 */
	private void zoom(final int direction) {
		// A second zoom is ignored while one is still animating, and so is a zoom past MIN_ZOOM or
		// MAX_ZOOM.
		final int target = mapModel.getZoom() + direction;
		if(mapModel.isZooming() || target < MapModel.MIN_ZOOM || target > MapModel.MAX_ZOOM) {
			return;
		}
		// The snapshot is taken before startZoom, so it shows the map at the old zoom.
		tiledSurface.saveSnapshot();
		mapModel.startZoom();
		handler.post(new Runnable() {
			private int step = 0;

			public void run() {
				step++;
				if(step < ZOOM_STEPS) {
					// Steps 1 to 7 set deltaZoom to 0.125 through 0.875, taking the direction's
					// sign, and post the next step.
					mapModel.setDeltaZoom(direction * step / (float) ZOOM_STEPS);
					handler.postDelayed(this, ZOOM_STEP_MS);
				} else {
					// At step 8 the delta is set to exactly ±1 and setZoom lands on the target.
					// setZoom also clears the zooming flag, which allows the next zoom.
					mapModel.setDeltaZoom(direction);
					mapModel.setZoom(target);
					updateScaleView();
				}
				notifyRepaint();
			}
		});
	}

	/**
	 * Inflates the screen buttons into the parent MapView once and joins them to the controller.
	 */
	public View initializeScreenButtons() {
		// Only the first call inflates the buttons. Later calls return the same view. The show
		// methods need this call first, since until then the button fields are null.
		if(screenButtons == null) {
			screenButtons = LayoutInflater.from(context).inflate(R.layout.ymk_screen_buttons, parent, false);
			parent.addView(screenButtons);
			jamsButton = (JamsButton) screenButtons.findViewById(R.id.ymk_jams_button);
			jamsButton.setController(jamsController);
			jamsButton.setOnClickListener(jamsButton);
			jamsController.setJamsButton(jamsButton);
			// Buttons created after startAll have to begin blinking here, because startAll found
			// no button to start.
			if(started) {
				jamsButton.enableBlink();
			}
			findMeButton = screenButtons.findViewById(R.id.ymk_find_me);
			findMeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyLocationOverlay myLocation = overlayManager.getMyLocation();
					// Does nothing until the location overlay has a location item.
					if(myLocation != null && myLocation.getMyLocationItem() != null) {
						setCenter(myLocation.getMyLocationItem().getGeoPoint());
					}
				}
			});
			zoomInButton = screenButtons.findViewById(R.id.ymk_zoom_in);
			zoomInButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					zoomIn();
				}
			});
			zoomOutButton = screenButtons.findViewById(R.id.ymk_zoom_out);
			zoomOutButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					zoomOut();
				}
			});
			scaleView = (TextView) screenButtons.findViewById(R.id.ymk_scale);
			updateScaleView();
		}
		return screenButtons;
	}

	public void showJamsButton(boolean show) {
		jamsButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showFindMeButton(boolean show) {
		findMeButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showZoomButtons(boolean show) {
		zoomInButton.setVisibility(show ? View.VISIBLE : View.GONE);
		zoomOutButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showScaleView(boolean show) {
		scaleView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the round distance (1, 2 or 5 times a power of ten metres) that fits in 100 pixels at the
	 * latitude of the centre.
	 */
	private void updateScaleView() {
		if(scaleView == null) {
			return;
		}
		// Turns the centre's y in map units back into latitude with the inverse Mercator formula.
		// y = 2^29 gives 0, the equator.
		double y = Math.PI * (1 - 2.0 * mapModel.getY() / (1 << 30));
		double lat = Math.atan(Math.sinh(y));
		double worldPx = 128 * Math.pow(2, mapModel.getZoom()) * Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
		// Metres covered by 100 pixels at this zoom, shrunk by cos(latitude) as Mercator tiles
		// stretch away from the equator.
		double meters = SCALE_WIDTH_PX * EQUATOR_METERS * Math.cos(lat) / worldPx;
		// Rounds down to 1, 2 or 5 times a power of ten. At zoom 10 on the equator with factors 1,
		// the 100 pixels cover about 30575 m, which becomes 20000 and shows as "20 km".
		double step = Math.pow(10, Math.floor(Math.log10(meters)));
		if(meters >= 5 * step) {
			step *= 5;
		} else if(meters >= 2 * step) {
			step *= 2;
		}
		scaleView.setText(step >= 1000 ? (long) (step / 1000) + " km" : (long) step + " m");
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returns true so the detector treats the DOWN as taken.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return overlayManager.onSingleTapUp(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The first event may be null, so the current event's position stands in as the start.
			float fromX = e1 != null ? e1.getX() : e2.getX();
			float fromY = e1 != null ? e1.getY() : e2.getY();
			if(!overlayManager.onScroll(fromX, fromY, e2.getX(), e2.getY())) {
				scrollMap(distanceX, distanceY);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			overlayManager.onLongPress(e.getX(), e.getY());
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(!overlayManager.onDoubleTap(e.getX(), e.getY())) {
				// A double tap that no overlay takes zooms in one level.
				zoomIn();
			}
			return true;
		}
	}
}

/*
 * Draws the map on the UI thread through ordinary View drawing; MapView picks this view when its
 * tag contains "static". Each onDraw paints white, draws the map from MapController, then draws
 * every overlay item in sorted order, and queues another MSG_REPAINT one second later. Window
 * visibility drives the lifecycle: VISIBLE creates the surface and starts the controller, and GONE
 * pauses and stops it. The volatile paused flag gates notifyRepaint, so repaint requests are
 * queued only between start and stop.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import ru.yandex.MapStaticViewHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class MapStaticView extends View implements MapViewInterface {
	public static final int MSG_NONE = -1;
	public static final int MSG_REPAINT = 0;
	public static final int MSG_QUIT = 1;

	private MapController mMapController;
	private MapView mParentViewGroup;

	volatile boolean running;
	/**
	 * Set to true in init and cleared only by startAll; while it is true, notifyRepaint queues
	 * nothing.
	 */
	volatile boolean paused;

	private Handler handler;

	public MapStaticView(Context context, MapView mapView) {
		super(context);
		init(context, mapView);
	}

	public MapStaticView(Context context, AttributeSet attrs, MapView mapView) {
		super(context, attrs);
		init(context, mapView);
	}

	private int mWidth = 0;
	private int mHeight = 0;

	private void init(Context context, MapView mapView) {
		CoreApplication.initOnce(context, new MapsCoreApplicationParams());

		mParentViewGroup = mapView;
		mMapController = new MapController(this, mParentViewGroup);
		paused = true;

		setFocusableInTouchMode(true);
		setFocusable(true);
		mHeight = 0;
		mWidth = 0;
		handler = new MapStaticViewHandler(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		// The result of updateTiles() is ignored here, because onDraw redraws the whole map every time.
		mMapController.getTiledSurface().updateTiles();
		try {
			mMapController.drawMap(canvas);
			final OverlayManager om = mMapController.getOverlayManager();
			Map renderers = om.prepareDraw();
			// The keys are copied into an array and sorted by OverlayItem's own ordering. Items
			// later in that order paint over earlier ones, whatever the HashMap's order.
			final Object[] keys = renderers.keySet().toArray(new OverlayItem[0]);
			Arrays.sort(keys);
			for(Object o: keys) {
				OverlayItem oi = (OverlayItem) o;
				IRender renderer = (IRender) renderers.get(o);
				renderer.draw(canvas, oi);
			}
		}
		catch(Throwable t) {
		}
		// Any draw failure is swallowed above, so this reschedule still runs; removing first keeps
		// a single pending MSG_REPAINT.
		if(handler != null) {
			handler.removeMessages(MSG_REPAINT);
			handler.sendEmptyMessageDelayed(MSG_REPAINT, 1000L);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		switch(visibility) {
		case View.VISIBLE:
			mMapController.surfaceCreated();
			startAll();
			break;
		// INVISIBLE has no case, so only GONE pauses and stops the view; paused is set before
		// teardown so notifyRepaint stops queuing at once.
		case View.GONE:
			paused = true;
			mMapController.surfaceDestroyed();
			mMapController.stopAll();
			break;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		mMapController.sizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMapController.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return mMapController.onTrackballEvent(event);
	}

	@Override
	public MapController getMapController() {
		return mMapController;
	}

	private void startAll() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		mMapController.startAll();
		// Cleared last, so repaint requests are accepted only after the controller's startAll has
		// returned.
		paused = false;
	}

	private void stopAll() {
		mMapController.stopAll();
	}

	/**@brief вызов перерисовки карты; запрос, уже стоящий в очереди, заменяется новым
	 * */
	@Override
	public synchronized void notifyRepaint() {
		if(!paused && handler != null) {
			try {
				handler.removeMessages(MSG_REPAINT);
				handler.sendEmptyMessage(MSG_REPAINT);
			} catch(Exception e) {}
		}
	}
}

/*
 * Shows the map on a SurfaceView and runs a looper thread named "ymm-main" while a surface exists.
 * The UI thread asks for frames through notifyRepaint, and the repaint itself runs on that thread
 * in doRepaint, which draws and then schedules itself again after 700 ms. The holder callbacks tie
 * the thread and MapController's start and stop to the surface's life. The volatile flags carry
 * the state between the UI thread and the render thread.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ru.yandex.RenderThreadHandler;
import ru.yandex.core.CoreApplication;

/**
 * The SurfaceView sibling of MapTextureView: the holder callbacks start and stop the "ymm-main" looper
 * thread, which repaints on notifyRepaint and every 700 ms.
 */
public final class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable, MapViewInterface {

	private MapController mMapController;

	/**
	 * running is true from thread start until surfaceDestroyed. paused and surfaceDestroyed block
	 * repaints. invalidate marks a frame as needed.
	 */
	volatile boolean running;
	volatile boolean paused;
	volatile boolean surfaceDestroyed;
	volatile boolean invalidate;

	/**
	 * Set by the render thread in run. When null, no looper is running yet, or it has been
	 * released.
	 */
	private volatile Handler handler;

	public MapSurfaceView(Context context, MapView parent) {
		super(context);
		CoreApplication.initOnce(context, new MapsCoreApplicationParams());
		mMapController = new MapController(this, parent);
		getHolder().addCallback(this);
		// Nothing is drawn until surfaceChanged unpauses and surfaceCreated marks the surface as
		// present.
		paused = true;
		surfaceDestroyed = true;
		setFocusableInTouchMode(true);
		setFocusable(true);
	}

	@Override
	public MapController getMapController() {
		return mMapController;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler is created on the new thread before loop, so it is bound to this thread's
		// looper.
		handler = new RenderThreadHandler(this);
		Looper.loop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!running) {
			running = true;
			new Thread(this, "ymm-main").start();
			// Spins until the new thread has published its handler. After that, the repaint calls
			// below can reach the thread.
			while(handler == null) {
				Thread.yield();
			}
		}
		surfaceDestroyed = false;
		mMapController.surfaceCreated();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mMapController.sizeChanged(width, height);
		// startAll is guarded by started, so a size change on a surface that is already running
		// does not start anything twice.
		mMapController.startAll();
		paused = false;
		notifyRepaint();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDestroyed = true;
		// Pausing first stops notifyRepaint from posting frames while the controller stops.
		paused = true;
		mMapController.surfaceDestroyed();
		mMapController.stopAll();
		Handler h = handler;
		if(h != null) {
			// As in MapTextureView: the thread is let go at once, so a new surface gets its own.
			h.sendEmptyMessage(MapTextureView.MSG_QUIT);
			running = false;
			handler = null;
		}
	}

	@Override
	public synchronized void notifyRepaint() {
		// Set even while paused, so the first frame after unpausing draws.
		invalidate = true;
		Handler h = handler;
		if(!paused && h != null && running) {
			// Removing a pending repaint first folds many requests into one.
			h.removeMessages(MapTextureView.MSG_REPAINT);
			h.sendEmptyMessage(MapTextureView.MSG_REPAINT);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMapController.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return mMapController.onTrackballEvent(event);
	}

	public void doRepaint() {
		// Tiles finished since the last frame force a draw even when nothing else asked for one.
		if(mMapController.getTiledSurface().updateTiles()) {
			invalidate = true;
		}
		// Without a surface, the request is dropped rather than kept.
		if(surfaceDestroyed) {
			invalidate = false;
		}
		if(invalidate) {
			invalidate = false;
			Canvas canvas = null;
			try {
				// lockCanvas can return null, and then the frame is skipped. A Throwable while
				// drawing is caught, and the canvas is still posted in finally.
				canvas = getHolder().lockCanvas();
				if(canvas != null) {
					mMapController.drawMap(canvas);
					mMapController.drawOverlays(canvas);
				}
			} catch(Throwable t) {
			} finally {
				if(canvas != null) {
					getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}
		Handler h = handler;
		if(h != null) {
			// Reschedules itself every 700 ms while the thread's handler is set, so tiles
			// finishing later still get drawn.
			h.removeMessages(MapTextureView.MSG_REPAINT);
			h.sendEmptyMessageDelayed(MapTextureView.MSG_REPAINT, 700L);
		}
	}

	public void doQuit() {
		// Quits the looper of the calling thread, so this only ends the render thread when it runs
		// there.
		Looper.myLooper().quit();
	}
}

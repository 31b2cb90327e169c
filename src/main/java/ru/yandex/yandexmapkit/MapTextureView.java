/*
 * Renders the map into a TextureView canvas from a dedicated "ymm-main" thread that runs its own
 * Looper. When the surface texture becomes available, the thread is started if none is running and
 * the controller is started. doRepaint draws only when the invalidate flag is set, and it requeues
 * MSG_REPAINT 700 ms later while a handler exists. When the surface is destroyed, the view pauses,
 * stops the controller and queues MSG_QUIT. The flags and the handler are volatile because the UI
 * thread and the started thread share them.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import ru.yandex.RenderThreadHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

public final class MapTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable, MapViewInterface {
	public static final int MSG_NONE = -1;
	public static final int MSG_REPAINT = 0;
	public static final int MSG_QUIT = 1;

	private Thread mainThread;

	private MapController mMapController;
	private MapView mParentViewGroup;

	volatile boolean running;
	volatile boolean paused;

	/**
	 * Written by the render thread in run and polled by the UI thread in
	 * onSurfaceTextureAvailable; stopAll sets it to null to detach from the quitting thread.
	 */
	private volatile Handler handler;

	public MapTextureView(Context context, MapView parent) {
		super(context);
		init(context, parent);
	}

	public MapTextureView(Context context, AttributeSet attrs, MapView parent) {
		super(context, attrs);
		init(context, parent);
	}

	private int mWidth = 0;
	private int mHeight = 0;
	volatile boolean surfaceDestroyed;
	/**
	 * Holds message codes until the render thread's handler exists; processDelayedMessages sends
	 * them and then clears the list.
	 */
	private ArrayList delayedMessages;
	boolean firstRun;
	boolean findTownWarningWasShown;
	int notifiedNewsId;
	private void init(Context context, MapView parent) {
		CoreApplication.initOnce(context, new MapsCoreApplicationParams());
		mParentViewGroup = parent;
		mMapController = new MapController(this, mParentViewGroup);
		firstRun = false;
		delayedMessages = new ArrayList();

		setSurfaceTextureListener(this);
		paused = true;

		findTownWarningWasShown = false;
		surfaceDestroyed = true;
		mapMoved = false;

		setFocusableInTouchMode(true);
		setFocusable(true);
		mHeight = 0;
		mWidth = 0;
	}

	@Override
	public MapController getMapController() {
		return mMapController;
	}

	@Override
	public void run() {
		// Looper.prepare must come before the handler is created so the handler binds to this
		// thread; Looper.loop then blocks until doQuit quits the looper.
		Looper.prepare();
		handler = new RenderThreadHandler(this);
		processDelayedMessages();
		Looper.loop();
	}

	/**
	 * Synchronized on this view, as notifyRepaint is. If the handler is still null, it waits 250
	 * ms once; the list is cleared either way, so codes still unsent are dropped.
	 */
	private synchronized void processDelayedMessages() {
		if(!delayedMessages.isEmpty()) {
			if(handler == null) {
				try {
					Thread.sleep(250);
				} catch(Exception e) {
				}
			}
			if(handler != null) {
				for(Object i: delayedMessages) {
					handler.sendEmptyMessage(((Integer)i).intValue());
				}
			}
			delayedMessages.clear();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// A thread starts only when none is running. stopAll resets running, so a later surface
		// gets a fresh thread even while the old one has its quit still queued.
		if(!running) {
			running = true;
			mainThread = new Thread(this, "ymm-main");
			mainThread.start();
			// Busy-waits until run has created the handler, so the calls below can queue messages
			// to the new thread.
			while(handler == null) {
				Thread.yield();
			}
		}

		surfaceDestroyed = false;
		processDelayedMessages();

		mMapController.surfaceCreated();
		mMapController.sizeChanged(width, height);
		startAll();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceDestroyed = true;
		paused = true;

		mMapController.surfaceDestroyed();
		stopAll();
		// Returning true tells TextureView to release the SurfaceTexture itself after this
		// callback.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		try {
			mWidth = width;
			mHeight = height;
			mMapController.sizeChanged(width, height);
		} catch(Exception e) {
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private void startAll() {
        setFocusable(true);
        setFocusableInTouchMode(true);
		mMapController.startAll();
        paused = false;
		// Requests the first frame now that paused is false; before this point notifyRepaint would
		// have queued nothing.
		notifyRepaint();
	}

	private void stopAll() {
		mMapController.stopAll();
		if(handler != null) {
			try {
				// Queued behind any pending repaint. The thread is let go at once: running and
				// handler are cleared here, not in doQuit, where they may be a newer thread's.
				handler.sendEmptyMessage(MSG_QUIT);
			} catch(Exception e) {}
			running = false;
			handler = null;
		}
	}


	/**@brief вызов перерисовки карты; запрос, уже стоящий в очереди, заменяется новым
	 * */
	@Override
	public synchronized void notifyRepaint() {
		// The flag is set even while paused, so the first doRepaint after resuming draws the
		// pending change.
		setInvalidate(true);
		if(!paused && handler != null && running) {
			try {
				handler.removeMessages(MSG_REPAINT);
				handler.sendEmptyMessage(MSG_REPAINT);
			} catch(Exception e) {}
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
	public Point bufPoint = new Point();
	public PointF bufPointF = new PointF();
	public boolean mapMoved;
	boolean invalidate = false;
	public void setInvalidate(boolean invalidate) {
		this.invalidate = invalidate;
	}

	private boolean isInvalidate() {
		return invalidate;
	}

	public void doRepaint() {
		// A true result from updateTiles forces a draw on this pass.
		if(mMapController.getTiledSurface().updateTiles()) {
			setInvalidate(true);
		}
		Canvas canvas = null;
		// With the surface gone, any pending draw is dropped instead of locking a canvas on a
		// released texture.
		if(surfaceDestroyed) {
			setInvalidate(false);
		}

		if(isInvalidate()) {
			// Cleared before drawing, so a notifyRepaint that arrives during the draw sets it
			// again and is drawn on the next pass.
			setInvalidate(false);
			try {
				canvas = lockCanvas(null);
				if(canvas != null) {
					mMapController.drawMap(canvas);
					final OverlayManager om = mMapController.getOverlayManager();
					Map renderers = om.prepareDraw();
					final Object[] keys = renderers.keySet().toArray(new OverlayItem[0]);
					Arrays.sort(keys);
					for(Object o: keys) {
						OverlayItem oi = (OverlayItem) o;
						IRender renderer = (IRender) renderers.get(o);
						renderer.draw(canvas, oi);
					}
				}
			}
			catch(Throwable t) {
			} finally {
				if(canvas != null) {
					unlockCanvasAndPost(canvas);
				}
			}
		}
		// Requeued every 700 ms whether or not anything was drawn, so tile updates are polled;
		// once stopAll has nulled the handler, the cycle ends.
		if(handler != null) {
			handler.removeMessages(MSG_REPAINT);
			handler.sendEmptyMessageDelayed(MSG_REPAINT, 700L);
		}
	}

	public void doQuit() {
		// Quits the looper of the calling thread, so it must run on the render thread for run to
		// return.
		Looper.myLooper().quit();
	}
}

/*
 * Hosts one map drawing view inside a RelativeLayout and forwards controller access and
 * screen-button toggles to it. Each constructor reads the view's tag: the first MapView created
 * fixes the process-wide share-memory flag, and a tag containing "static" selects MapStaticView.
 * Otherwise the context-only constructor picks MapTextureView on SDK 14 or later and
 * MapSurfaceView below that, while the attribute constructor always picks MapSurfaceView. The
 * controller creates the screen buttons lazily on first use.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.os.Build.VERSION;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MapView extends RelativeLayout {
	private final static String SHARE_MEMORY = "share_memory";
	private final static String STATIC_MAP = "static";
	/**
	 * -1 means not yet decided, then 1 or 0; the first MapView constructed sets it, and it is
	 * never reset.
	 */
	private static int isShareMemory = -1;
	public static boolean isShareMemory() {
		if(isShareMemory == 1)
			return true;
		return false;
	}
	private static final String API_KEY = "apiKey";
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

	private final String apiKey;
	private MapViewInterface mapViewInterface;
	private final View mapView;

	/**
	 * Creates a map view with the developer's own api key
	 * 
	 * @param context
	 * @param apiKey
	 *            Developer's api key
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		this.apiKey = apiKey;

		// получаем тэг
		String tag = (String) getTag();
		if(isShareMemory == -1) {
			if(tag != null && tag.contains(SHARE_MEMORY)) {
				isShareMemory = 1;
			} else {
				isShareMemory = 0;
			}
		}

		View view = null;
		// Both checks are substring tests, so a tag like "static share_memory" selects the static
		// view and, for the first MapView, turns share memory on.
		if(tag != null && tag.contains(STATIC_MAP)) {
			view = new MapStaticView(context, this);
		} else {
			// TextureView exists from API level 14, so older devices get the surface-based view.
			if(VERSION.SDK_INT >= 14) {
				view = new MapTextureView(context, this);
			} else {
				view = new MapSurfaceView(context, this);
			}
		}

		this.mapView = view;
		addView(mapView);
		mapViewInterface = (MapViewInterface) view;
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Null when the layout gives no android:apiKey attribute.
		this.apiKey = attrs.getAttributeValue(ANDROID_NAMESPACE, API_KEY);

		// получаем тэг
		String tag = (String) getTag();
		if(isShareMemory == -1) {
			if(tag != null && tag.contains(SHARE_MEMORY)) {
				isShareMemory = 1;
			} else {
				isShareMemory = 0;
			}
		}

		if(tag != null && tag.contains(STATIC_MAP)) {
			mapView = new MapStaticView(context, this);
		} else {
			mapView = new MapSurfaceView(context, this);
		}
		addView(mapView);
		mapViewInterface = (MapViewInterface) mapView;
	}

	public void showBuiltInScreenButtons(boolean isVisible) {
		if(isVisible) {
			if(screenButtons == null) {
				screenButtons = mapViewInterface.getMapController().initializeScreenButtons();
			}

			// use default buttons
			screenButtons.setWillNotDraw(false);
			screenButtons.setVisibility(VISIBLE);
		} else if(screenButtons != null) {
			// use custom buttons
			screenButtons.setVisibility(INVISIBLE);
		}

	}

	private View screenButtons;

	public void showJamsButton(boolean b) {
		if(screenButtons == null)
			screenButtons = mapViewInterface.getMapController().initializeScreenButtons();
		// The buttons are created first so the controller has them to toggle.
		mapViewInterface.getMapController().showJamsButton(b);
	}

	public void showFindMeButton(boolean b) {
		if(screenButtons == null)
			screenButtons = mapViewInterface.getMapController().initializeScreenButtons();
		mapViewInterface.getMapController().showFindMeButton(b);
	}

	public void showZoomButtons(boolean b) {
		if(screenButtons == null)
			screenButtons = mapViewInterface.getMapController().initializeScreenButtons();
		mapViewInterface.getMapController().showZoomButtons(b);
	}

	public void showScaleView(boolean b) {
		if(screenButtons == null)
			screenButtons = mapViewInterface.getMapController().initializeScreenButtons();
		mapViewInterface.getMapController().showScaleView(b);
	}

	/**
	 * @return MapController, allow to manipulate with map
	 */
	public MapController getMapController() {
		return mapViewInterface.getMapController();
	}

	/**
	 * @return Current development api key
	 */
	public String getApiKey() {
		return apiKey;

	}

	public View getSurfaceView() {
		return mapView;
	}

}

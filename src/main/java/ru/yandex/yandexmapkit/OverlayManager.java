package ru.yandex.yandexmapkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.yandex.CopyrightOverlay;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * @class OverlayManager
 *        <p>
 *        Class for contains the overlays
 */
public class OverlayManager {

    /**
     * Keyed by overlay id, iterated in the order set by sortByValue. A new map replaces it on
     * every add.
     */
    private Map mMapOfOverlay;
    private MapController mMapController;
    private final BalloonOverlay mBalloon;

    public OverlayManager(MapController mapController) {
        mMapController = mapController;
        mMapOfOverlay = new LinkedHashMap();
        mBalloon = new BalloonOverlay(mapController);
        // The balloon is added hidden and with empty text. getBalloon returns it even after
        // removeOverlay.
        mBalloon.setVisible(false);
        BalloonItem balloonItem = new BalloonItem(
                mapController.getContext(), new GeoPoint(
                        15.64, 17.50));
        balloonItem.setText("");
        mBalloon.setBalloonItem(balloonItem);
        addOverlay(mBalloon);
        addOverlay(new MyLocationOverlay(mapController));
        initLogo();
    }

    /**
     * Sort Map by values
     * 
     * @param map
     *            - Map to be sorted
     * @return map, sorted by values
     */
    public Map sortByValue(Map map) {
        // Overlays must be comparable with one another, or Collections.sort throws.
        List list = new ArrayList(map.values());
        Collections.sort(list);
        Map result = new LinkedHashMap();
        for(Iterator it = list.iterator(); it.hasNext();) {
            Overlay ovItem = (Overlay) it.next();
            // LinkedHashMap keeps the sorted order for getOverlays, the event loops and
            // prepareDraw.
            result.put(ovItem.getId(), ovItem);
        }
        return result;
    }

    /**
     * Add an overlay to manager
     * 
     * @param overlay
     */
    public void addOverlay(Overlay overlay) {
        // An overlay whose id is already present replaces the earlier one. Every add re-sorts all
        // overlays.
        mMapOfOverlay.put(overlay.getId(), overlay);
        mMapOfOverlay = sortByValue(mMapOfOverlay);
    }

    /**
     * Remove overlay from manager
     * 
     * @param overlay
     *            - overlay to remove
     */
    public void removeOverlay(Overlay overlay) {
        // No re-sort is needed, since the remaining order holds. An absent id changes nothing.
        mMapOfOverlay.remove(overlay.getId());
    }

    /**
     * Get all overlays on map
     * 
     * @return all overlays on map
     */
    public List getOverlays() {
        // Returns a copy, so an overlay may add or remove overlays from inside a callback without
        // breaking the iteration.
        return new LinkedList(mMapOfOverlay.values());
    }

    /**
     * Get overlay by id
     * 
     * @param id
     *            of wonted overlay
     * @return overlay with wonted id
     */
    public Overlay getOverlay(int id) {
        // The int is boxed to match the stored keys. Returns null when no overlay has that id.
        return (Overlay) mMapOfOverlay.get(id);
    }

    /**
     * Callback for touch event
     * 
     * @param ev
     * @return true if one of overlays react this touch event
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Overlays are asked in sorted order. The first to return true consumes the event, and
        // later ones never see it. The callbacks below follow the same rule.
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onTouchEvent(ev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for click
     * 
     * @param x
     * @param y
     * @return true if one of overlays react this touch event
     */
    public boolean onSingleTapUp(float x, float y) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onSingleTapUp(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for scroll
     * 
     * @param xFrom
     * @param yFrom
     * @param xTo
     * @param yTo
     * @return true if one of overlays react this touch event
     */
    public boolean onScroll(float xFrom, float yFrom, float xTo, float yTo) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onScroll(xFrom, yFrom, xTo, yTo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for long press
     * 
     * @param x
     * @param y
     * @return true if one of overlays react this touch event
     */
    public boolean onLongPress(float x, float y) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onLongPress(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for ACTION_DOWN event
     * 
     * @param x
     * @param y
     * @return true if one of overlays react this touch event
     */
    public boolean onDown(float x, float y) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onDown(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for ACTION_UP event
     * 
     * @param x
     * @param y
     * @return true if one of overlays react this touch event
     */
    public boolean onUp(float x, float y) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onUp(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for double tap event
     * 
     * @param x
     * @param y
     * @return true if one of overlays react this touch event
     */
    public boolean onDoubleTap(float x, float y) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onDoubleTap(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for trackball event
     * 
     * @param ev
     * @return true if one of overlays react this touch event
     */
    public boolean onTrackballEvent(MotionEvent ev) {
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            if(overlay.onTrackballEvent(ev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @category internal
     */
    public Map prepareDraw() {
        // The HashMap loses overlay order, so callers sort the keys. An item returned by two
        // overlays keeps the renderer of the later one.
        Map map = new HashMap();
        for(Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            Iterator it2 = overlay.prepareDraw().iterator();
            while(it2.hasNext()) {
                OverlayItem item = (OverlayItem) it2.next();
                map.put(item, overlay.getIRender());
            }
        }
        return map;
    }

    /**
     * @category internal
     */
    public BalloonOverlay getBalloon() {
        return mBalloon;
    }

    /**
     * @category internal
     */
    public MyLocationOverlay getMyLocation() {
        // Null if the my-location overlay has been removed.
        return (MyLocationOverlay) getOverlay(MyLocationOverlay.ID);
    }

    /**
     * @category internal
     */
    public void resume() {
        // Does nothing when the my-location overlay has been removed.
        if(null != getMyLocation()) {
            getMyLocation().startLocationUpdates();
        }
    }

    /**
     * @category internal
     */
    public void destroyed() {
        // Does nothing when the my-location overlay has been removed.
        final Overlay overlay = getOverlay(MyLocationOverlay.ID);
        if(null != overlay) {
            ((MyLocationOverlay) overlay).stopLocationUpdates();
        }
    }

    private void initLogo() {
        boolean show = true;
        try {
            Context ct = mMapController.getContext();
            // With no meta-data bundle, metaData is null. The exception lands in the catch and
            // leaves show true.
            ApplicationInfo ai = ct.getPackageManager()
                    .getApplicationInfo(ct.getPackageName(), PackageManager.GET_META_DATA);
            show = !ai.metaData
                    .getBoolean("yandex.application");
        }catch (Exception e){
        }finally {
            // the overlay is added unless the metadata flag is set
            if (show) {
                CopyrightOverlay copyrightOverlay = new CopyrightOverlay(mMapController);
                addOverlay(copyrightOverlay);
            }
        }

    }
}

/*
 * Keeps a list of map items and hands them out for drawing. Each overlay gets a sequential id from
 * a class-wide counter, and compareTo orders overlays by priority, then id. prepareDraw copies the
 * item list under its lock and stamps every item with the overlay's priority and id, so
 * OverlayItem.compareTo can order items from different overlays in one sort. getIRender exposes
 * the painter, which is DrawableRender unless replaced; it centres the item's drawable on its
 * projected screen point. The gesture hooks all return false, so events stay unhandled unless a
 * subclass overrides them.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * A layer of items over the map. Overlays sort, draw and take events by priority, then by id.
 */
public class Overlay implements Comparable {

    /**
     * Shared by every overlay and changed only under the Overlay.class lock, so two constructors
     * running at once never get the same id.
     */
    private static int counter = 0;

    private final MapController mapController;
    private final int id;
    private final List items = new ArrayList();
    /**
     * Volatile, so a setter called on one thread is seen by the next prepareDraw on another
     * without taking the items lock.
     */
    private volatile boolean visible = true;
    private volatile byte priority = 0;
    private volatile IRender render;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
        synchronized (Overlay.class) {
            id = ++counter;
        }
        // Default painter; setIRender swaps it, as BalloonOverlay does in its constructor.
        render = new DrawableRender(mapController);
    }

    /**
     * Unique per instance unless a subclass fixes it, so that adding another instance replaces
     * the first.
     */
    public int getId() {
        return id;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public IRender getIRender() {
        return render;
    }

    public void setIRender(IRender render) {
        this.render = render;
    }

    public void addOverlayItem(OverlayItem item) {
        synchronized (items) {
            // OverlayItem does not override equals, so this is an identity check: the same
            // instance is never listed twice, but two items with equal points both are.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
    }

    public void removeOverlayItem(OverlayItem item) {
        synchronized (items) {
            // Removing an item that is not in the list changes nothing.
            items.remove(item);
        }
    }

    /**
     * The items to draw now, tagged with this overlay's order; none while hidden.
     */
    public List prepareDraw() {
        // A new list on every call, so the caller can iterate and sort it without holding the
        // items lock.
        List result = new ArrayList();
        if (!visible) {
            return result;
        }
        // Read once before the loop so every item of this pass gets the same tags even if
        // setPriority runs meanwhile; getId is virtual, so the balloon and location overlays tag
        // with their fixed negative ids.
        byte p = getPriority();
        int overlayId = getId();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                OverlayItem item = (OverlayItem) items.get(i);
                // Writes into the shared item: an item added to two overlays carries the tags of
                // whichever one prepared it last.
                item.priority = p;
                item.overlayId = overlayId;
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Lower priority sorts first. For example, a priority 0 overlay with id 5 precedes a priority
     * 100 overlay with id -2, and at equal priority id 3 precedes id 7. It returns 0 only when
     * both values match, as for two instances of the same fixed-id subclass.
     */
    public int compareTo(Object o) {
        Overlay other = (Overlay) o;
        byte p = getPriority();
        byte op = other.getPriority();
        if (p != op) {
            return p < op ? -1 : 1;
        }
        int oid = other.getId();
        if (getId() != oid) {
            return getId() < oid ? -1 : 1;
        }
        return 0;
    }

    /**
     * Every hook returns false, meaning the event is not consumed; subclasses override the ones
     * they need.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    public boolean onScroll(float xFrom, float yFrom, float xTo, float yTo) {
        return false;
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean onDown(float x, float y) {
        return false;
    }

    public boolean onUp(float x, float y) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Draws the item's drawable centred at its point on the (rotated) screen.
     */
    private static class DrawableRender implements IRender {
        private final MapController mapController;

        DrawableRender(MapController mapController) {
            this.mapController = mapController;
        }

        public void draw(Canvas c, OverlayItem item) {
            Drawable d = item.getDrawable();
            // An item with no drawable or no location is skipped silently.
            if (d == null || item.getGeoPoint() == null) {
                return;
            }
            // Geo point to Mercator map units, then to screen pixels with the map's rotation
            // applied.
            PointF sp = mapController.getTiledSurface().toRotatedScreenPoint(item.getGeoPoint().toMapPoint());
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, fall back
            // to whatever bounds they already have.
            if (w <= 0 || h <= 0) {
                w = d.getBounds().width();
                h = d.getBounds().height();
            }
            // Centres the box on the point: a 20x30 drawable at (100.4, 50.6) gets left 100-10=90
            // and top 51-15=36, so its bounds are 90,36,110,66.
            int left = Math.round(sp.x) - w / 2;
            int top = Math.round(sp.y) - h / 2;
            d.setBounds(left, top, left + w, top + h);
            d.draw(c);
        }
    }
}

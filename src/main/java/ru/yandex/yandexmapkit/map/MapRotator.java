/*
 * Keeps the map's rotation and turns points by it. setAngle stores an angle that waits,
 * updateRotation copies it into a frame state together with its sine and cosine, and the rotate
 * methods all use that frame state. getAngle reports the frame angle, so a new angle shows only
 * after the next updateRotation. Before the first update, cos is 1 and sin is 0, so every turn
 * leaves points where they are.
 */
package ru.yandex.yandexmapkit.map;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Turns the map by an angle in degrees around the view centre, in the same sense as Canvas.rotate.
 * updateRotation takes the angle, the view centre and the map centre once per frame, so the other
 * methods work on one consistent state.
 */
public final class MapRotator {

    private final MapController mapController;
    private float angle;
    private float frameAngle;
    private double sin;
    private double cos = 1;
    private float centerX;
    private float centerY;
    private float mapCenterX;
    private float mapCenterY;

    public MapRotator(MapController mapController) {
        this.mapController = mapController;
    }

    public synchronized void updateRotation() {
        // Copying the pending angle here means drawing and hit-testing in one frame use the same
        // angle, even if setAngle runs midway.
        frameAngle = angle;
        double rad = Math.toRadians(frameAngle);
        sin = Math.sin(rad);
        cos = Math.cos(rad);
        centerX = mapController.getWidth() / 2f;
        centerY = mapController.getHeight() / 2f;
        MapModel model = mapController.getMapModel();
        mapCenterX = model.getX();
        mapCenterY = model.getY();
    }

    public synchronized float getAngle() {
        return frameAngle;
    }

    /**
     * Takes effect on the next frame.
     */
    public synchronized void setAngle(float angle) {
        // Java's remainder keeps the sign, so 370 becomes 10 and -30 stays -30.
        this.angle = angle % 360;
        mapController.notifyRepaint();
    }

    public synchronized ScreenPoint getCenter() {
        return new ScreenPoint(centerX, centerY);
    }

    /**
     * Where an unrotated screen point shows on the rotated map.
     */
    public synchronized PointF rotate(float x, float y) {
        return turn(x, y, centerX, centerY, sin);
    }

    /**
     * The map point under a rotated one: map units turned back around the map centre.
     */
    public synchronized PointF unrotate(float x, float y) {
        // Negating sin gives the turn by minus the angle, since cosine is even. The turn is around
        // the map centre in map units, not around the view centre.
        return turn(x, y, mapCenterX, mapCenterY, -sin);
    }

    public synchronized PointF rotateAround(float x, float y, float cx, float cy) {
        return turn(x, y, cx, cy, sin);
    }

    /**
     * Rotates about (cx, cy) using the frame's cos and the given sin. With sin = 1 and cos = 0,
     * the point (cx + 1, cy) goes to (cx, cy + 1), which is clockwise on a y-down screen.
     */
    private PointF turn(float x, float y, float cx, float cy, double sin) {
        double dx = x - cx;
        double dy = y - cy;
        return new PointF((float) (cx + dx * cos - dy * sin), (float) (cy + dx * sin + dy * cos));
    }
}

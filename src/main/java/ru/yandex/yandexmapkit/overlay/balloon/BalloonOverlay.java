/*
 * Holds at most one BalloonItem. setBalloonItem swaps it in the item list under the overlay's
 * monitor, and BalloonRender measures the text with a density-scaled paint to size the background.
 * The overlay starts hidden, so setVisible(true) is needed before prepareDraw returns the balloon.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * The one balloon of a map: hidden at start; when shown, draws its item's text in a rounded box
 * whose bottom centre is the item's point. Drawn above other overlays.
 */
public class BalloonOverlay extends Overlay {

    /** Fixed, so another balloon replaces this one; counter ids are positive. */
    private static final int BALLOON_ID = -1;

    private BalloonItem balloonItem;

    public BalloonOverlay(MapController mapController) {
        super(mapController);
        setVisible(false);
        // Byte.MAX_VALUE (127) is the highest priority, so this overlay sorts after every other
        // one.
        setPriority(Byte.MAX_VALUE);
        setIRender(new BalloonRender(mapController));
    }

    public int getId() {
        return BALLOON_ID;
    }

    /**
     * Passing null removes the current balloon and leaves none.
     */
    public synchronized void setBalloonItem(BalloonItem item) {
        if (balloonItem != null) {
            removeOverlayItem(balloonItem);
        }
        balloonItem = item;
        if (item != null) {
            addOverlayItem(item);
        }
    }

    private static class BalloonRender implements IRender {
        private final MapController mapController;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float padding;

        BalloonRender(MapController mapController) {
            this.mapController = mapController;
            DisplayMetrics dm = mapController.getContext().getResources().getDisplayMetrics();
            textPaint.setColor(Color.BLACK);
            // 14sp text and 6dp padding, converted to pixels with the display's font and screen
            // scale factors.
            textPaint.setTextSize(14 * dm.scaledDensity);
            padding = 6 * dm.density;
        }

        public void draw(Canvas c, OverlayItem item) {
            if (!(item instanceof BalloonItem) || item.getGeoPoint() == null) {
                return;
            }
            String text = ((BalloonItem) item).getText().toString();
            PointF sp = mapController.getTiledSurface().toRotatedScreenPoint(item.getGeoPoint().toMapPoint());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // For example, text 80 px wide with padding 6 gives w 92. An ascent of -13 and a
            // descent of 3 give h 16+12=28.
            float w = textPaint.measureText(text) + 2 * padding;
            float h = fm.descent - fm.ascent + 2 * padding;
            int left = Math.round(sp.x - w / 2);
            // The box sits above the point: with sp at (200, 300), w 92 and h 28, left is 154, top
            // is 272 and the bottom edge is exactly 300.
            int top = Math.round(sp.y - h);
            Drawable d = item.getDrawable();
            if (d != null) {
                d.setBounds(left, top, left + Math.round(w), Math.round(sp.y));
                d.draw(c);
            }
            // The baseline is top + padding - ascent; ascent is negative, so the glyph tops start
            // at the inner padding edge.
            c.drawText(text, left + padding, top + padding - fm.ascent, textPaint);
        }
    }
}

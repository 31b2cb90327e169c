/*
 * Draws the map data notice as an overlay. The constructor sets a priority, installs a text render
 * and adds one placeholder item, and the render's draw then runs with that item. The text is
 * placed by the map's height and a fixed margin, so it sits in the lower left corner whatever the
 * item's point is. Its colour is chosen again on every draw from night mode.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The copyright overlay: the map data notice in the bottom-left corner of the view.
 */
public class CopyrightOverlay extends Overlay {

    /** Fixed, so a second copyright overlay replaces the first; counter ids are positive. */
    private static final int COPYRIGHT_ID = -3;

    public CopyrightOverlay(MapController mc) {
        super(mc);
        // Above the app's overlays and the location dot, below the balloon.
        setPriority((byte) 110);
        setIRender(new TextRender(mc, mc.getContext().getString(R.string.ymk_copyright)));
        // One item, so that prepareDraw hands the render something to draw; its point is unused.
        addOverlayItem(new OverlayItem(new GeoPoint(0, 0), null));
    }

    public int getId() {
        return COPYRIGHT_ID;
    }

    private static class TextRender implements IRender {
        private final MapController mapController;
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float margin;

        TextRender(MapController mapController, String text) {
            this.mapController = mapController;
            this.text = text;
            DisplayMetrics dm = mapController.getContext().getResources().getDisplayMetrics();
            // scaledDensity follows the user's font size setting while density does not, so the
            // text grows with that setting and the margin keeps its size.
            paint.setTextSize(11 * dm.scaledDensity);
            margin = 4 * dm.density;
        }

        public void draw(Canvas c, OverlayItem item) {
            paint.setColor(mapController.isNightMode() ? 0xFFD0D0D0 : 0xFF303030);
            // The baseline is raised by the descent so that descenders end a margin above the
            // bottom: height 800, margin 8 and descent 3 give a baseline at 789.
            float y = mapController.getHeight() - margin - paint.descent();
            c.drawText(text, margin, y, paint);
        }
    }
}

/*
 * Draws line features supplied by JamsController onto a map tile's canvas, with optional dashed
 * arrows along them. renderTile calls drawTile, which fetches the tile's TileRenderData and
 * resolves each feature's LineStyle array through StyleSheetParser.getStyles, caching it on the
 * feature per night mode. Features whose bounds miss the tile are skipped, the visible segments
 * are stroked as one path, and for styles with arrows the segments are walked again through
 * drawArrowSegment, which carries the pattern's remaining distance from one segment to the next.
 * After drawing, the data version and zoom go into the tile's RenderEntry, which needsUpdate
 * compares against fresh data.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * A tile renderer for styled lines with optional arrows.
 */
public final class TileLineRenderer implements TileRenderListener {
    /**
     * Supplies the render data, style sheet, visibility and night mode for each draw.
     */
    private final JamsController jamsController;

    public TileLineRenderer(JamsController target) {
        jamsController = target;
    }

    /**
     * The night mode of the current draw. Each feature keeps the mode its cached styles were looked
     * up for, so every tile drawn after a switch gets the styles of the new mode.
     */
    private boolean lastNightMode = false;
    /**
     * The paints and paths are static and so shared by every instance; each feature sets the color
     * and width again and rewinds the paths before use.
     */
    static Paint strokePaint;
    static Paint roundedPaint;
    static Paint arrowPaint;

//-------------------- Line arrows drawing code ---------------------------------------------------

    static Path linePath;
    static Path arrowPath;

    /**
     * Returns true only if at least one feature's bounds touch the tile. It returns false when
     * hidden, without data, or when anything is thrown while drawing, and in that last case the
     * render entry keeps its old version.
     */
    private boolean drawTile(Tile tile, Canvas canvas) {
        boolean painted = false;
        if (!isVisible()) {
            return false;
        }

        try {
            TileRenderData data = jamsController.getRenderData(tile);
            if (data == null) {
                return false;
            }

            int orig_zoom = tile.zoom;
            // Style slots and factors use the inverted zoom: tile zoom 10 gives 13, so features
            // use styles[13] and zoomFactor 2^13 = 8192.
            int zoom = 23 - orig_zoom;
            float zoomFactor = (float) Math.pow(2, zoom);
            float factorScaleTile = Tile.getFactorScaleTile();

            // Tile origin in feature coordinates. For example, tileX=3 at factor 8192 gives 3*8192*128
            // = 3145728.
            int zoomTileBasePosX = (int) (tile.tileX * zoomFactor * 128.0F);
            int zoomTileBasePosY = (int) (tile.tileY * zoomFactor * 128.0F);

            StyleSheetParser parser = jamsController.getStyleSheet();
            LineStyle styles[];

            boolean has_painted = false;
            LineFeature feature;
            LineFeature lineFeatures[] = data.features;
            int nFeatures = data.featureCount;

            // Read once per draw, so every feature of this tile is compared against the same mode.
            lastNightMode = jamsController.getMapController().isNightMode();

            for (int i=0; i < nFeatures; i++)
            {

                feature = lineFeatures[i];

                // Styles are cached on the feature and looked up again when the night mode changes;
                // night styles use ids shifted by 100.
                styles = feature.styles;

                // The cached array holds all 24 zoom slots, so it is reused across zooms as long
                // as the mode matches.
                if (styles == null || feature.nightMode != lastNightMode) {
                    if (lastNightMode){
                        // For non-negative ids the night id is 100 or more, beyond zoomStyles' 20
                        // entries, so getStyles looks only in extendedStyles; a null result falls
                        // back to the day id below.
                        styles = parser.getStyles(feature.styleId + 100, zoom, feature.speed);
                    } else {
                        styles = parser.getStyles(feature.styleId, zoom, feature.speed); 
                    }
                  
                    if (styles == null && lastNightMode){
                        styles = parser.getStyles(feature.styleId, zoom, feature.speed); 
                     }
                    feature.styles = styles;
                    feature.nightMode = lastNightMode;
                }
                
                LineStyle activeStyle;
                // styles[zoom] is null for zooms outside every range the style sheet declared for
                // this style.
                if (styles == null || ((activeStyle = styles[zoom])==null)) {
                    continue;
                }

                // The bounding box in tile pixels grows by margin on each side, hence twice the
                // margin in width and height.
                int margin = activeStyle.margin << 1;

                // Converts feature units to tile pixels for the bounds test; for drawing, it is
                // further scaled by Tile.getFactorSizeTile() below.
                float zoomFactorExt = factorScaleTile / zoomFactor;
                if (!Utils.intersectsTile(
                        ((int) ((feature.minX - zoomTileBasePosX) * zoomFactorExt)) - (activeStyle.margin),
                        ((int) ((feature.minY - zoomTileBasePosY) * zoomFactorExt)) - (activeStyle.margin),
                        ((int) ((feature.maxX - feature.minX) * zoomFactorExt)) + margin,
                        ((int) ((feature.maxY - feature.minY) * zoomFactorExt)) + margin)) {
                    continue;
                }
                
                has_painted = true;

                zoomFactorExt *= Tile.getFactorSizeTile();
                
                float styleWidth = activeStyle.lineWidth; 
                if (Tile.isEnabled()){ 
                    styleWidth = (float)(styleWidth * 1.5);
                }
                // With lineWidth 6 and Tile.isEnabled() the width becomes 9, and with
                // streetWidthModifier 1 and level 3 it is 9 - 1*2 = 7; level 1 keeps the full
                // width.
                float width = styleWidth - (activeStyle.streetWidthModifier * (feature.level - 1));
                // The rounded-up width pads each segment's box for the per-segment visibility
                // test.
                int margin0 = (int) Math.ceil(width);
                margin = margin0 << 1;

                int[] coords = feature.coords;
                int coordsCount = feature.coordsCount;

                // coords holds x,y pairs; the first pair seeds the path and the loop starts at the
                // second.
                int startcoord = 2;

                int x2 = (int) ((coords[0] - zoomTileBasePosX) * zoomFactorExt),
                        y2 = (int) ((coords[1] - zoomTileBasePosY) * zoomFactorExt),
                        x1, y1;

                strokePaint.setColor(activeStyle.lineColor);
                strokePaint.setStrokeWidth(width);
                roundedPaint.setColor(activeStyle.lineColor);
                roundedPaint.setStrokeWidth(width);
                linePath.rewind();

                linePath.moveTo(x2, y2);
                boolean started = false;
                boolean segment = false;
                float lastDx = 0, lastDy = 0;
                float lastX = 0, lastY = 0;
                float endX = 0, endY = 0;
                final float margin1 = 4f;

                for (int j = startcoord; j < coordsCount; j+=2) {
                    x1 = x2;
                    y1 = y2;

                    x2 = (int) ((coords[j] - zoomTileBasePosX) * zoomFactorExt);
                    y2 = (int) ((coords[j + 1] - zoomTileBasePosY) * zoomFactorExt);

                    // Segments that collapse to one pixel are skipped, which also keeps len from
                    // being zero in the division below.
                    if (x1 == x2 && y1 == y2) {
                        continue;
                    }

                    float dx = x2 - x1;
                    float dy = y2 - y1;
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    dx /= len;
                    dy /= len;

                    int width1 = Math.abs(x2 - x1);
                    int height1 = Math.abs(y2 - y1);
                    int x02 = x2 > x1 ? x1 : x2;
                    int y02 = y2 > y1 ? y1 : y2;
                    if (Utils.intersectsTile(
                            x02 - margin0,
                            y02 - margin0,
                            width1 + margin,
                            height1 + margin)) {
                            
                        // The first visible segment starts margin1 pixels before its start point,
                        // along its direction, so the line reaches slightly past that vertex.
                        if (!started){
                            linePath.moveTo(x1-margin1*dx, y1-margin1*dy);
                        }      
                        linePath.lineTo(x2, y2);
                        started = true;
                        segment = true;
                        lastX = x2;
                        lastY = y2;
                        
                        lastDx = dx;
                        lastDy = dy;                      
                    } else { 
                        // Off-tile segments are not drawn; moving the pen breaks the path so the
                        // next visible segment starts at this point.
                        linePath.moveTo(x2, y2);
                        segment = false;
                    }
                    // the line is extended slightly beyond its last point
                    endX = x2 + margin1 * dx;
                    endY = y2 + margin1 * dy;
                }
                // If the last segment was off the tile, the end extension is drawn from the last
                // visible point along that point's segment direction.
                if (!segment){
                    linePath.moveTo(lastX, lastY);
                    endX = lastX + margin1 * lastDx;
                    endY = lastY + margin1 * lastDy;
                }
                linePath.lineTo(endX, endY);
                
                // roundedPaint gives round caps and corners of radius 15.
                canvas.drawPath(linePath, roundedPaint);
                
                if (!activeStyle.hasArrows) continue;

                //-----------------------------------------------------
                // draw arrows

                int margin2 = (int) Math.ceil(activeStyle.thickness) >> 1;
                // margin2 is half the arrow thickness, so each segment box grows by the stroke's
                // half-width on every side.
                margin = margin2 << 1;

                strokePaint.setColor(activeStyle.arrowColor);
                arrowPaint.setColor(activeStyle.arrowColor);
                arrowPath.rewind();
                // Distance carried over from the previous segment to the next arrow.
                float spaceToRight = 0;
                
                // The first point is projected again because the line loop left x2 and y2 at the
                // last point.
                x2 = (int) ((coords[0] - zoomTileBasePosX) * zoomFactorExt);
                y2 = (int) ((coords[1] - zoomTileBasePosY) * zoomFactorExt);      
                
                for (int id = 2; id < coordsCount; id+=2) {
                    x1 = x2;
                    y1 = y2; 
                    x2 = (int) ((coords[id] - zoomTileBasePosX) * zoomFactorExt);
                    y2 = (int) ((coords[id + 1] - zoomTileBasePosY) * zoomFactorExt);

                    if (x1 == x2 && y1 == y2) {
                        continue;
                    }

                    int width1 = Math.abs(x2 - x1);
                    int height1 = Math.abs(y2 - y1);
                    int x02 = x2 > x1 ? x1 : x2;
                    int y02 = y2 > y1 ? y1 : y2;
                    if (Utils.intersectsTile(
                            x02 - margin2,
                            y02 - margin2,
                            width1 + margin,
                            height1 + margin)) {
                        // Off-tile segments do not advance spaceToRight, so the arrow pattern's
                        // phase follows only the visible segments.
                        spaceToRight = drawArrowSegment(canvas, arrowPath, spaceToRight, activeStyle, x1, y1, x2, y2);
                    }
                }                        
                
                // Draws any dash piece that the last drawArrowSegment call left in arrowPath.
                canvas.drawPath(arrowPath, arrowPaint);
                arrowPath.rewind();             
            }
            painted = has_painted;
            // Records the data version and data zoom that were drawn; needsUpdate compares these
            // to decide on a redraw.
            RenderEntry rentry = (RenderEntry) tile.findRenderEntry(this);
            rentry.setVersion(data.version);
            rentry.dataZoom = data.zoom;
        } catch (Throwable e) {
        }

        return painted;
    }
    
    /**
     * Draws dashed arrows along one segment and returns the distance left to the next arrow.
     */
    private float drawArrowSegment(Canvas canvas, Path path, float spaceToRight, LineStyle style,
            int x1, int y1, int x2, int y2) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        if (deltaX == 0 && deltaY == 0) {
            return spaceToRight;
        }
        float startX = x1;
        float startY = y1;
        // (dx, dy) is the unit direction; (nx, ny) is its normal scaled by arrowHeight, giving the
        // two barbs at plus and minus that offset from a base baseLength behind each head.
        float len = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        float dx = (x2 - startX) / len;
        float dy = (y2 - startY) / len;
        float spaceWidth = style.space;
        float dashWidth = style.dash;
        // One period of the pattern is a dash followed by a space, and each dash ends in a head.
        float headLength = dashWidth + spaceWidth;
        float arrow_height = style.arrowHeight;
        float baseLength = style.arrowLength;
        float nx = -dy * arrow_height;
        float ny = dx * arrow_height;
        strokePaint.setStrokeWidth(style.thickness);
        arrowPaint.setStrokeWidth(style.thickness);

        // Finish the arrow started on the previous segment.
        if (spaceToRight > spaceWidth) {
            if (len >= spaceToRight - spaceWidth) {
                float shift = spaceToRight - spaceWidth;
                float headX = startX + dx * shift;
                float headY = startY + dy * shift;
                float baseX = headX - dx * baseLength;
                float baseY = headY - dy * baseLength;
                // The carried dash in path is extended 35 percent of shift past the head before it
                // is stroked.
                path.lineTo(headX + dx * shift * 0.35f, headY + dy * shift * 0.35f);
                canvas.drawLine(headX, headY, baseX + nx, baseY + ny, strokePaint);
                canvas.drawLine(headX, headY, baseX - nx, baseY - ny, strokePaint);
            } else {
                // A segment too short to reach the head only extends the carried dash to its end.
                path.lineTo(x2, y2);
            }
        }
        // The whole segment lies inside the carried dash or gap, and the remainder passes to the
        // next segment.
        if (len <= spaceToRight) {
            return spaceToRight - len;
        }

        float rest = len - spaceToRight;
        float firstX = startX + dx * spaceToRight;
        float firstY = startY + dy * spaceToRight;
        // With len 100, spaceToRight 0, dash 20 and space 10: headLength is 30, three full periods
        // fit and pos is 10, so nextSpace is 20. As pos is below the dash, there is no fourth
        // arrow, the dash from 90 to 100 is carried, and 20 is returned. With len 110, pos is 20,
        // so a fourth arrow ends exactly at the segment end and 10 is returned.
        int numberArrows = (int) (rest / headLength);
        float pos = rest - numberArrows * headLength;
        float nextSpace = headLength - pos;
        if (pos >= dashWidth) {
            numberArrows++;
        }
        float offset = 0;
        for (int j = 0; j < numberArrows; j++) {
            float headPos = offset + dashWidth;
            float headX = firstX + dx * headPos;
            float headY = firstY + dy * headPos;
            float baseX = headX - dx * baseLength;
            float baseY = headY - dy * baseLength;
            canvas.drawLine(headX, headY, baseX + nx, baseY + ny, strokePaint);
            canvas.drawLine(headX, headY, baseX - nx, baseY - ny, strokePaint);
            canvas.drawLine(firstX + dx * offset, firstY + dy * offset, headX, headY, strokePaint);
            offset += headLength;
        }
        // Strokes the carried dash pieces with arrowPaint and empties path so this segment's tail
        // starts fresh.
        canvas.drawPath(path, arrowPaint);
        path.rewind();
        // An unfinished dash continues on the next segment.
        if (pos < dashWidth) {
            // The unfinished dash runs from the start of the next period to the segment end and
            // stays in path until the next call or the caller draws it.
            float tailPos = headLength * numberArrows;
            path.moveTo(firstX + dx * tailPos, firstY + dy * tailPos);
            path.lineTo(x2, y2);
        }
        return nextSpace;
    }

    /**
     * Returns false when hidden or without data, so no redraw is asked then. For example, a tile
     * at zoom 12 drawn from data at zoom 10, with new data at zoom 11, gives 2 - 1 = 1 > 0, so it
     * is redrawn even at the same version.
     */
    public boolean needsUpdate(Tile tile) {
        RenderEntry rentry = (RenderEntry) tile.findRenderEntry(this);
        TileRenderData data;
        if (jamsController.isVisible() && (data = jamsController.getRenderData(tile)) != null) {
            // Up to date if the version is current and the rendered data zoom is not farther from the tile zoom.
            if (rentry != null && rentry.getVersion() >= data.version
                    && Math.abs(rentry.dataZoom - tile.zoom) - Math.abs(data.zoom - tile.zoom) <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean renderTile(Tile tile, Canvas canvas) {
        return drawTile(tile, canvas);
    }

    public TileRenderEntry createEntry(Tile tile) {
        return new RenderEntry(this);
    }

    /**
     * PriorityComparator orders ascending, so this listener sorts before any with a higher
     * priority.
     */
    public byte getPriority() {
        return 0;
    }

    public boolean isVisible() {
        return jamsController.isVisible();
    }

    static {
        // Runs once when the class loads; the other two paints copy strokePaint's flags,
        // anti-aliasing, dithering and stroke style.
        strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        
        roundedPaint = new Paint(strokePaint);
        // Corner radius 15 rounds the line's joints, while arrowPaint below uses 5.
        roundedPaint.setPathEffect(new CornerPathEffect(15));
        roundedPaint.setStrokeCap(Paint.Cap.ROUND);
        
        arrowPaint = new Paint(strokePaint);
        arrowPaint.setPathEffect(new CornerPathEffect(5));
        
        linePath = new Path();
        arrowPath = new Path();
    }
}

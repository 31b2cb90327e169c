/*
 * An immutable value built for one style rule. The constructor sets every field, and margin is the
 * only one derived from another.
 */
package ru.yandex;

/**
 * One line style of the traffic style sheet at one zoom.
 */
public final class LineStyle {

    public final float speedFrom;
    public final float speedTo;
    public final int lineColor;
    public final float lineWidth;
    public final float streetWidthModifier;
    public final boolean hasArrows;
    public final int arrowColor;
    public final float dash;
    public final float space;
    public final float thickness;
    public final float arrowHeight;
    public final float arrowLength;
    // Half the line width rounded up: how far the line reaches past its points.
    public final int margin;

    public LineStyle(float speedFrom, float speedTo, int lineColor, float lineWidth, float streetWidthModifier,
            boolean hasArrows, int arrowColor, float dash, float space, float thickness, float arrowHeight,
            float arrowLength) {
        this.speedFrom = speedFrom;
        this.speedTo = speedTo;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.streetWidthModifier = streetWidthModifier;
        this.hasArrows = hasArrows;
        this.arrowColor = arrowColor;
        this.dash = dash;
        this.space = space;
        this.thickness = thickness;
        this.arrowHeight = arrowHeight;
        this.arrowLength = arrowLength;
        // lineWidth 5 gives 3, 4 gives 2 and 0.5 gives 1. The int cast only drops the fraction
        // that ceil has already cleared.
        this.margin = (int) Math.ceil(lineWidth / 2.0F);
    }
}

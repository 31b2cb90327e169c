/*
 * Takes its drawable from the library's resources at construction; its text can be replaced at any
 * time from any thread.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * A text at a point; its drawable is the rounded background that BalloonOverlay sizes to the text.
 */
public class BalloonItem extends OverlayItem {

    private volatile CharSequence text = "";

    public BalloonItem(Context context, GeoPoint p) {
        super(p, context.getResources().getDrawable(R.drawable.ymk_overlay_balloon));
    }

    public void setText(CharSequence text) {
        // Null becomes empty, so the renderer's getText().toString() never meets null.
        this.text = text == null ? "" : text;
    }

    public CharSequence getText() {
        return text;
    }
}

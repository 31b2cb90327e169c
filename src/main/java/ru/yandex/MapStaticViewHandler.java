/*
 * The handler is bound to the main looper whatever thread builds it, so a repaint message sent
 * from any thread invalidates the view on the UI thread. Messages with other codes are ignored.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.yandex.yandexmapkit.MapStaticView;

/**
 * The UI thread handler of a MapStaticView: a repaint request redraws the view.
 */
public class MapStaticViewHandler extends Handler {

    private final MapStaticView view;

    public MapStaticViewHandler(MapStaticView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MapStaticView.MSG_REPAINT) {
            view.invalidate();
        }
    }
}

/*
 * Routes the repaint and quit codes to whichever view the handler was built for; each constructor
 * sets one field and leaves the other null. No looper is passed to the base constructor, so the
 * handler binds to the looper of the thread that creates it.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapSurfaceView;
import ru.yandex.yandexmapkit.MapTextureView;

/**
 * The render thread handler of a MapTextureView or a MapSurfaceView. It is made on that thread, after
 * Looper.prepare, so its messages run there.
 */
public class RenderThreadHandler extends Handler {

    private final MapTextureView textureView;
    private final MapSurfaceView surfaceView;

    public RenderThreadHandler(MapTextureView view) {
        textureView = view;
        surfaceView = null;
    }

    public RenderThreadHandler(MapSurfaceView view) {
        textureView = null;
        surfaceView = view;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages for both view types are matched against MapTextureView's codes, so a
        // MapSurfaceView has to send those same values. Other codes are ignored.
        if (msg.what == MapTextureView.MSG_REPAINT) {
            if (textureView != null) {
                textureView.doRepaint();
            } else {
                surfaceView.doRepaint();
            }
        } else if (msg.what == MapTextureView.MSG_QUIT) {
            if (textureView != null) {
                textureView.doQuit();
            } else {
                surfaceView.doQuit();
            }
        }
    }
}

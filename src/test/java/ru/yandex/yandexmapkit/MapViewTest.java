/*
 * Robolectric tests of MapView. They cover how the surface view is chosen, the lifecycle of the
 * "ymm-main" render thread, the shared tile cache, touch drag and animated zoom, rotation, night
 * mode, screen buttons with the scale, and core start-up. The tests read package-level state such
 * as invalidate, running, loadedVersion, status and dataVersion, and they change static flags.
 * tearDown resets those flags and stops the server, so no test leaks into the next.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.TileManager;
import ru.yandex.core.CoreApplication;
import ru.yandex.tileserver.TileServer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Point;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    private TileServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        // isShareMemory and the TileManager statics live for the whole process. Left as they were,
        // they would change which cache later tests get.
        setShareMemory(0);
        TileManager.sharedCache = null;
        TileManager.downloadDisabled = false;
    }

    private static void setShareMemory(int value) throws Exception {
        // The field is private and static, so reflection sets it with a null target.
        Field f = MapView.class.getDeclaredField("isShareMemory");
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /**
     * Returns the first live thread with that name, or null when none runs. Tests use it to see
     * the render thread start and end.
     */
    private static Thread thread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    /** Serves one colour for the tiles around the centre of the map, at its zoom and the next. */
    private void serveTiles(int color, MapController mc) throws Exception {
        serveTiles(color, mc.getMapModel().getX(), mc.getMapModel().getY(), mc.getMapModel().getZoom());
    }

    /**
     * A tile spans 128 << (23 - zoom) map units: 2^18 at zoom 12, and 2^20 at zoom 10. A 9 x 9
     * block is written at the given zoom and the next, so a zoom-in finds its tiles too.
     */
    private void serveTiles(int color, long mapX, long mapY, int mapZoom) throws Exception {
        byte[] png = MapTestSupport.png(color);
        for (int zoom = mapZoom; zoom <= mapZoom + 1; zoom++) {
            // The index is floored, so the centre tile is found even when the point sits exactly
            // on a tile edge.
            int cx = (int) (mapX / (128L << (23 - zoom)));
            int cy = (int) (mapY / (128L << (23 - zoom)));
            for (int x = cx - 4; x <= cx + 4; x++) {
                for (int y = cy - 4; y <= cy + 4; y++) {
                    File f = new File(server.getDir(), "map/" + zoom + "/" + x + "/" + y);
                    f.getParentFile().mkdirs();
                    java.nio.file.Files.write(f.toPath(), png);
                }
            }
        }
    }

    @Test
    public void textureViewRunsItsThreadFromSurfaceToDestroy() throws Exception {
        server = MapTestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, "key");
        assertEquals("key", map.getApiKey());
        final MapTextureView view = (MapTextureView) map.getSurfaceView();
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();

        // A null texture is enough here. The callback starts ymm-main and applies the 200 x 300
        // size to the controller.
        listener.onSurfaceTextureAvailable(null, 200, 300);
        assertTrue(thread("ymm-main") != null);
        assertEquals(200, view.getMapController().getWidth());
        view.notifyRepaint();
        // invalidate dropping to false shows that the render thread took the repaint request.
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !view.invalidate;
            }
        }));

        // A surface made again while the thread still has its quit queued gets a thread of its own.
        final Thread old = thread("ymm-main");
        // The three calls run while this thread holds the tiled surface's monitor. Render-thread
        // code that synchronizes on that object cannot run between them.
        synchronized (view.getMapController().getTiledSurface()) {
            view.notifyRepaint();
            listener.onSurfaceTextureDestroyed(null);
            listener.onSurfaceTextureAvailable(null, 200, 300);
        }
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !old.isAlive() && thread("ymm-main") != null;
            }
        }));

        // The last destroy must stop the loop and end the thread, not start another.
        listener.onSurfaceTextureDestroyed(null);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !view.running && thread("ymm-main") == null;
            }
        }));
    }

    @Test
    public void xmlPicksTheViewByTagAndShareMemoryJoinsCaches() throws Exception {
        server = MapTestSupport.server();
        MapView staticMap = MapTestSupport.staticMap(200, 200);
        assertTrue(staticMap.getSurfaceView() instanceof MapStaticView);
        assertEquals("test-key", staticMap.getApiKey());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a "static" tag the view is a MapSurfaceView.
        MapView plain = new MapView(activity, Robolectric.buildAttributeSet().build());
        final MapSurfaceView surfaceView = (MapSurfaceView) plain.getSurfaceView();
        SurfaceHolder holder = surfaceView.getHolder();
        // The test calls the holder's registered callbacks itself, giving the surface its
        // lifecycle and a 150 x 150 size.
        for (SurfaceHolder.Callback cb : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 150, 150);
        }
        assertEquals(150, surfaceView.getMapController().getWidth());
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !surfaceView.invalidate;
            }
        }));
        for (SurfaceHolder.Callback cb : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !surfaceView.running;
            }
        }));

        // Share memory is turned on by the first view's tag. It must stay on when a later view has
        // no share_memory tag, and the instance cache must be the shared one.
        setShareMemory(-1);
        new MapView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.tag, "static share_memory").build());
        new MapView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.tag, "static").build());
        assertTrue(MapView.isShareMemory());
        assertSame(TileManager.sharedCache, TileManager.getInstance().getCache());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dragAndZoomMoveTheMapAndConversionsAgree() throws Exception {
        server = MapTestSupport.server();
        final MapView map = MapTestSupport.staticMap(256, 256);
        final MapController mc = map.getMapController();
        final MapModel model = mc.getMapModel();
        int x0 = model.getX();
        int y0 = model.getY();
        int zoom = model.getZoom();

        View view = map.getSurfaceView();
        long t = SystemClock.uptimeMillis();
        // The finger moves from (100,100) to (60,80), which is -40, -20 px. The map centre must
        // move by +40, +20 pixels of map units.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 90, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, 80, 0));
        // One pixel is 2^(23 - zoom) units, 2048 at zoom 12. The tolerance is one pixel.
        long unit = 1L << (23 - zoom);
        assertEquals(40 * unit, model.getX() - x0, unit);
        assertEquals(20 * unit, model.getY() - y0, unit);

        serveTiles(Color.RED, mc);
        map.showZoomButtons(true);
        map.findViewById(R.id.ymk_zoom_in).performClick();
        assertTrue(model.isZooming());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // 100 ms into the animation, the zoom is partway, strictly between 0 and 1.
        assertTrue(model.getDeltaZoom() > 0 && model.getDeltaZoom() < 1);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !model.isZooming() && !mc.getTiledSurface().updateTiles()
                        && MapTestSupport.draw(map).getPixel(128, 128) == Color.RED;
            }
        }));
        assertEquals(zoom + 1, model.getZoom());
        assertEquals(1f, model.getDeltaZoom(), 0f);

        // Zoom in again with downloads off: the centre tile shows a piece cut from the snapshot.
        // Its own data then arrive while it is in no queue (the render thread held it when the
        // loader finished); the surface must still decode and draw them.
        TileManager.downloadDisabled = true;
        mc.zoomIn();
        // A tile at zoom + 2 spans 128 << (21 - zoom) = 2^(28 - zoom) units, so the shift gives
        // the centre tile's index.
        final Tile cut = TileManager.getInstance().getTile((int) (model.getX() >> (28 - zoom)), (int) (model.getY() >> (28 - zoom)), zoom + 2, MapController.MAP_LAYER_ID);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                // updateTiles runs in every poll, because the tile's state only moves forward when
                // the surface processes it.
                mc.getTiledSurface().updateTiles();
                return !model.isZooming() && (cut.loadedVersion & 4) == 4 && cut.status == 3;
            }
        }));
        // Handing over the data and bumping dataVersion skips the loader. The tile is then in no
        // queue when its data changes.
        cut.setPureData(MapTestSupport.png(Color.GREEN));
        cut.dataVersion = 1;
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                mc.getTiledSurface().updateTiles();
                return MapTestSupport.draw(map).getPixel(128, 128) == Color.GREEN;
            }
        }));

        TiledSurface surface = mc.getTiledSurface();
        // Screen to map and back must return (30, 200) within one pixel, which checks that the two
        // conversions are inverses.
        Point p = surface.toMapPoint(30, 200, null);
        PointF back = surface.toRotatedScreenPoint(p);
        assertEquals(30, back.x, 1);
        assertEquals(200, back.y, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatedMapIsCoveredAndTurnsPoints() throws Exception {
        server = MapTestSupport.server();
        // Zoom 10, centred on the top edge of tile (600, 300): its tiles are served before asked for.
        final long x = 600L * (1 << 20) + (1 << 19), y = 300L * (1 << 20);
        serveTiles(Color.BLUE, x, y, 10);
        final MapView map = MapTestSupport.staticMap(320, 320);
        final MapController mc = map.getMapController();
        mc.getMapModel().setCenter(x, y);
        mc.getMapRotator().setAngle(135);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                if (mc.getTiledSurface().updateTiles()) {
                    return false;
                }
                // Every pixel above the copyright is a served tile's.
                Bitmap frame = MapTestSupport.draw(map);
                for (int py = 0; py < 290; py++) {
                    for (int px = 0; px < 320; px++) {
                        if (frame.getPixel(px, py) != Color.BLUE) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }));
        PointF turned = mc.getMapRotator().rotate(260, 160);
        // Rotating (260,160), which is 100 px right of the centre, by 135 degrees gives (160 -
        // 70.7, 160 + 70.7) in screen coordinates.
        assertEquals(160 - 100 / Math.sqrt(2), turned.x, 0.5);
        assertEquals(160 + 100 / Math.sqrt(2), turned.y, 0.5);
        Point centre = mc.getTiledSurface().toMapPoint(160, 160, null);
        assertEquals(mc.getMapModel().getX(), centre.x, 64);

        // At the world's left edge the turned grid starts left of the origin: the centre shows tile 0.
        serveTiles(Color.GREEN, 1 << 19, y, 10);
        mc.getMapModel().setCenter(1 << 19, y);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !mc.getTiledSurface().updateTiles()
                        && MapTestSupport.draw(map).getPixel(160, 160) == Color.GREEN;
            }
        }));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nightModeInvertsPlaceholdersAndTilesAndBlackensZoom() throws Exception {
        server = MapTestSupport.server();
        final MapView map = MapTestSupport.staticMap(256, 256);
        final MapController mc = map.getMapController();
        serveTiles(Color.WHITE, mc);
        mc.setNightMode(true);
        // TiledSurface.emptyBitmap is static, so night mode changes the placeholder for every map.
        // Its red channel becomes about 17, within 2.
        assertEquals(17, Color.red(TiledSurface.emptyBitmap.getPixel(5, 5)), 2);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                if (mc.getTiledSurface().updateTiles()) {
                    return false;
                }
                int c = MapTestSupport.draw(map).getPixel(128, 128);
                // White tiles must draw dark and stay grey, with red equal to blue.
                return Color.red(c) < 80 && Color.red(c) == Color.blue(c);
            }
        }));

        mc.zoomOut();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(130));
        // After 130 ms the zoom-out is still animating, and the uncovered corner must be black.
        assertTrue(mc.getMapModel().isZooming());
        mc.getTiledSurface().updateTiles();
        assertEquals(Color.BLACK, MapTestSupport.draw(map).getPixel(1, 1));
        // Night mode is reset because the placeholder it changed is static.
        mc.setNightMode(false);
    }

    @Test
    public void screenButtonsShowHideAndScaleFollowsZoom() throws Exception {
        server = MapTestSupport.server();
        MapView map = MapTestSupport.staticMap(300, 300);
        map.showBuiltInScreenButtons(true);
        View jams = map.findViewById(R.id.ymk_jams_button);
        View findMe = map.findViewById(R.id.ymk_find_me);
        TextView scale = (TextView) map.findViewById(R.id.ymk_scale);
        View buttons = (View) jams.getParent();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        map.showJamsButton(false);
        map.showFindMeButton(false);
        map.showZoomButtons(false);
        map.showScaleView(false);
        // Hiding a single control uses GONE, while hiding the whole container uses INVISIBLE.
        assertEquals(View.GONE, jams.getVisibility());
        assertEquals(View.GONE, findMe.getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.ymk_zoom_in).getVisibility());
        assertEquals(View.GONE, scale.getVisibility());
        map.showScaleView(true);
        assertEquals(View.VISIBLE, scale.getVisibility());
        map.showBuiltInScreenButtons(false);
        assertEquals(View.INVISIBLE, buttons.getVisibility());

        String before = scale.getText().toString();
        // The scale text is a 1, 2 or 5 followed by zeros, then a space and m or km, such as "200
        // m" or "1 km".
        assertTrue(before, before.matches("[125]0* k?m"));
        map.getMapController().zoomIn();
        // One second of looper time lets the zoom animation finish and the scale text update.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(before.equals(scale.getText().toString()));
    }

    @Test
    public void coreStartsOnceWithTheMapsParams() throws Exception {
        server = MapTestSupport.server();
        MapTestSupport.staticMap(100, 100);
        Object params = CoreApplication.getParams();
        assertTrue(params instanceof MapsCoreApplicationParams);
        assertEquals("ymkcore", ((MapsCoreApplicationParams) params).getNativeLibraryName());
        MapTestSupport.staticMap(100, 100);
        // Building a second map leaves the same params instance, so the core is started only once.
        assertSame(params, CoreApplication.getParams());
    }
}

package ru.yandex.yandexmapkit.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import ru.yandex.CopyrightOverlay;
import ru.yandex.tileserver.TileServer;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    /**
     * Assigned at the start of every test so that tearDown can stop it.
     */
    private TileServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records every event; takes them all when take is set. */
    static class Rec extends Overlay {
        /**
         * Every handler returns this value, so a true Rec consumes every event it receives and
         * overlays after it in the list never see that event.
         */
        final boolean take;
        /**
         * Counts every handler invocation of any kind, so a test can only tell whether the overlay
         * was reached, not by which event.
         */
        int calls;

        Rec(MapController mc, boolean take, int priority) {
            super(mc);
            this.take = take;
            // Lower values sort earlier in the overlay list, so a -5 overlay comes before a 0
            // overlay.
            setPriority((byte) priority);
        }

        private boolean hit() {
            calls++;
            return take;
        }

        public boolean onTouchEvent(MotionEvent ev) { return hit(); }
        public boolean onSingleTapUp(float x, float y) { return hit(); }
        public boolean onScroll(float a, float b, float c, float d) { return hit(); }
        public boolean onLongPress(float x, float y) { return hit(); }
        public boolean onDown(float x, float y) { return hit(); }
        public boolean onUp(float x, float y) { return hit(); }
        public boolean onDoubleTap(float x, float y) { return hit(); }
        public boolean onTrackballEvent(MotionEvent ev) { return hit(); }
    }

    private static void touch(View v, long down, long t, int action, float x, float y) {
        // The final 0 is the meta state, and the event is built with pointer coordinates in view
        // pixels.
        MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // dispatchTouchEvent runs synchronously, so the event can go back to the pool as soon as
        // it returns.
        e.recycle();
    }

    private static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        // Six moves 20 ms apart, each adding dx/6. For dx 60 the pointer goes 110, 120 and so on
        // up to 160, and the UP at 140 ms lands on the last position.
        for (int i = 1; i <= 6; i++) {
            touch(v, t, t + i * 20, MotionEvent.ACTION_MOVE, 100 + dx * i / 6, 100);
        }
        touch(v, t, t + 140, MotionEvent.ACTION_UP, 100 + dx, 100);
    }

    /** Pixels that differ between a and b in the box. */
    private static int changed(Bitmap a, Bitmap b, int l, int t, int r, int bo) {
        // Counts over the half-open box from l to r and from t to bo, so r and bo are not
        // included.
        int n = 0;
        for (int y = t; y < bo; y++) {
            for (int x = l; x < r; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean near(int c, int want) {
        // Allows less than 40 per channel for antialiasing and ignores alpha.
        return Math.abs(Color.red(c) - Color.red(want)) < 40 && Math.abs(Color.green(c) - Color.green(want)) < 40
                && Math.abs(Color.blue(c) - Color.blue(want)) < 40;
    }

    /** Draws until five draws in a row agree, so tiles arriving later do not count as changes. */
    private static Bitmap steady(final MapView mv) throws Exception {
        // One-element arrays stand in for mutable locals, because the anonymous Callable can only
        // capture final variables.
        final Bitmap[] last = {MapTestSupport.draw(mv)};
        final int[] same = {0};
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                Bitmap b = MapTestSupport.draw(mv);
                same[0] = b.sameAs(last[0]) ? same[0] + 1 : 0;
                last[0] = b;
                // Four matches after the first draw means five identical bitmaps in a row. Any
                // difference resets the count to zero.
                return Boolean.valueOf(same[0] >= 4);
            }
        }));
        return last[0];
    }

    private static ShapeDrawable square(int color, int size) {
        ShapeDrawable d = new ShapeDrawable();
        d.getPaint().setColor(color);
        d.setIntrinsicWidth(size);
        d.setIntrinsicHeight(size);
        return d;
    }

    private static double lonForPixels(MapController mc, int px) {
        // Each zoom step down doubles the map units per pixel, and 2^30 units span 360 degrees. At
        // zoom 23, for example, 40 px is 40 units, which is 40/2^30*360 ≈ 1.34e-5 degrees.
        double units = px * Math.pow(2, 23 - mc.getMapModel().getZoom());
        return units / (1 << 30) * 360.0;
    }

    @Test
    public void overlaysKeepOrderTakeEventsAndDrawItemsAtTheirPoint() throws Exception {
        server = MapTestSupport.server();
        final MapView mv = MapTestSupport.staticMap(256, 256);
        final MapController mc = mv.getMapController();
        OverlayManager om = mc.getOverlayManager();
        mc.setCenter(new GeoPoint(0, 0));
        Rec taker = new Rec(mc, true, 0);
        Rec late = new Rec(mc, false, 0);
        Rec first = new Rec(mc, false, -5);
        // late and taker share priority 0, yet taker, added later, comes before late in the list.
        // With equal priority, a newer overlay goes ahead of an older one.
        om.addOverlay(late);
        om.addOverlay(taker);
        om.addOverlay(first);
        List l = om.getOverlays();
        assertTrue(l.indexOf(first) < l.indexOf(taker) && l.indexOf(taker) < l.indexOf(late));
        int count = l.size();
        MyLocationOverlay again = new MyLocationOverlay(mc);
        // Adding a second MyLocationOverlay replaces the current one instead of growing the list,
        // so the size stays the same and getMyLocation returns the new overlay.
        om.addOverlay(again);
        assertEquals(count, om.getOverlays().size());
        assertSame(again, om.getMyLocation());

        // 40 px right of the centre: a red square over a larger blue one of the lower overlay,
        // though the blue item is newer; only visible overlays draw.
        ShapeDrawable red = square(Color.RED, 12);
        // At zoom z, lonForPixels gives a longitude whose point falls 40 px right of the centre,
        // so the items sit at x 168 in the 256 px view.
        GeoPoint at = new GeoPoint(0, lonForPixels(mc, 40));
        late.addOverlayItem(new OverlayItem(at, red));
        // first comes earlier in the list than late, so late draws over it and the red square
        // shows on top.
        first.addOverlayItem(new OverlayItem(at, square(Color.BLUE, 24)));
        Bitmap bm = steady(mv);
        // The checks assume each square is centred on the point. Red then covers about 162 to 174
        // and blue 156 to 180, so 177 shows only blue and 184 neither.
        assertTrue(near(bm.getPixel(168, 128), Color.RED));
        assertTrue(near(bm.getPixel(177, 128), Color.BLUE));
        assertFalse(near(bm.getPixel(128, 128), Color.RED));
        assertFalse(near(bm.getPixel(184, 128), Color.BLUE));
        late.setVisible(false);
        // With late hidden, its red square no longer covers blue at the centre pixel.
        assertTrue(near(MapTestSupport.draw(mv).getPixel(168, 128), Color.BLUE));
        late.setVisible(true);

        // The taker stops the drag: the later overlay never sees it, the map stays.
        View v = mv.getSurfaceView();
        int x = mc.getMapModel().getX();
        // Events go through the list in order: first, then taker, which consumes them. late gets
        // nothing, and the map does not scroll either.
        drag(v, 60);
        assertTrue(first.calls > 0 && taker.calls > 0);
        assertEquals(0, late.calls);
        assertEquals(x, mc.getMapModel().getX());

        OverlayItem gone = new OverlayItem(new GeoPoint(0, 0), red);
        taker.addOverlayItem(gone);
        om.removeOverlay(taker);
        assertFalse(om.getOverlays().contains(taker));
        // prepareDraw returns a map keyed by the items to draw, so an item of a removed overlay is
        // missing from it.
        assertFalse(om.prepareDraw().containsKey(gone));

        // Nobody takes it now: the removed overlay is not called, the later one is.
        int takerCalls = taker.calls;
        drag(v, 60);
        // Runs the work posted to the main looper by this drag before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(takerCalls, taker.calls);
        assertTrue(late.calls > 0);

        // A gesture whose DOWN an overlay takes moves nothing, though the last drag moved the map.
        Overlay downTaker = new Overlay(mc) {
            public boolean onDown(float x, float y) {
                return true;
            }
        };
        om.addOverlay(downTaker);
        x = mc.getMapModel().getX();
        // The overlay consumes ACTION_DOWN, so the following moves do not pan the map even though
        // nothing consumes them.
        drag(v, 4);
        assertEquals(x, mc.getMapModel().getX());
        om.removeOverlay(downTaker);

        // Double tap zooms in.
        final int z = mc.getMapModel().getZoom();
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        // Two down/up pairs 150 ms apart at the same spot form a double tap. The zoom is polled
        // because the change may happen after the events return.
        touch(v, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(mc.getMapModel().getZoom() == z + 1);
            }
        }));
    }

    @Test
    public void balloonDrawsItsTextAboveItsPoint() throws Exception {
        server = MapTestSupport.server();
        MapView mv = MapTestSupport.staticMap(256, 256);
        MapController mc = mv.getMapController();
        mc.setCenter(new GeoPoint(0, 0));
        BalloonOverlay b = mc.getOverlayManager().getBalloon();
        BalloonItem item = new BalloonItem(mc.getContext(), new GeoPoint(0, 0));
        item.setText("Balloon");
        b.setBalloonItem(item);
        // Setting an item alone draws nothing while the balloon overlay is hidden. This settled
        // frame is the reference image.
        Bitmap hidden = steady(mv);
        b.setVisible(true);
        Bitmap shown = MapTestSupport.draw(mv);
        // The box spans 40 px above the centre point at 128,128 and 40 px to each side, which is
        // where the balloon should appear.
        assertTrue(changed(hidden, shown, 88, 88, 168, 128) > 200);
        // From row 131 down nothing changes, so the balloon stays above its point and does not
        // cover it.
        assertEquals(0, changed(hidden, shown, 0, 131, 256, 256));
        int dark = 0;
        for (int y = 88; y < 128; y++) {
            for (int x = 88; x < 168; x++) {
                if (near(shown.getPixel(x, y), Color.BLACK)) {
                    dark++;
                }
            }
        }
        // Near-black pixels in the box are taken as the drawn text.
        assertTrue(dark > 10);
    }

    @Test
    public void myLocationFollowsPermissionFixAndFindMe() throws Exception {
        server = MapTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        MapView mv = MapTestSupport.staticMap(256, 256);
        MapController mc = mv.getMapController();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        // Without the permission nothing is requested, and nothing throws.
        assertTrue(slm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mc.stopAll();
        // Restarting after the grant makes the location overlay register for updates again, now
        // with the permission in place.
        mc.startAll();
        assertFalse(slm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(55.75);
        loc.setLongitude(37.62);
        loc.setTime(System.currentTimeMillis());
        // Sets both the wall-clock time and the elapsed-realtime time of the fix to now.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        slm.simulateLocation(loc);
        // Lets the location callback run on the main looper before the overlay is checked for an
        // item.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mc.getOverlayManager().getMyLocation().getMyLocationItem());

        mv.showFindMeButton(true);
        // The find-me button is clicked through the view tree, so this also checks that
        // showFindMeButton put it there.
        mv.findViewById(R.id.ymk_find_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Point p = new GeoPoint(55.75, 37.62).toMapPoint();
        // Allows 1<<10 map units either way between the map centre and the fix.
        assertEquals(p.x, mc.getMapModel().getX(), 1 << 10);
        assertEquals(p.y, mc.getMapModel().getY(), 1 << 10);
        // After find-me centres the map on the fix, the location marker colour shows at the view
        // centre.
        assertTrue(near(MapTestSupport.draw(mv).getPixel(128, 128), 0xFF1E64DC));

        mc.stopAll();
        // stopAll must remove listeners for both providers.
        assertTrue(slm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(slm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // Without the overlay the map still starts and stops.
        mc.getOverlayManager().removeOverlay(mc.getOverlayManager().getMyLocation());
        mc.startAll();
        // Starting and stopping must work even when getMyLocation has no overlay to drive.
        mc.stopAll();
    }

    private static CopyrightOverlay copyright(MapView mv) {
        for (Iterator it = mv.getMapController().getOverlayManager().getOverlays().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof CopyrightOverlay) {
                return (CopyrightOverlay) o;
            }
        }
        return null;
    }

    @Test
    public void copyrightInTheCornerUnlessTheAppIsTheVendors() throws Exception {
        server = MapTestSupport.server();
        MapView mv = MapTestSupport.staticMap(256, 256);
        CopyrightOverlay c = copyright(mv);
        assertNotNull(c);
        Bitmap with = steady(mv);
        mv.getMapController().getOverlayManager().removeOverlay(c);
        Bitmap without = MapTestSupport.draw(mv);
        // The notice sits in the bottom-left box, from x 0 to 128 and y 232 to 256, and must
        // change more than 20 pixels there.
        assertTrue(changed(with, without, 0, 232, 128, 256) > 20);
        // Removing the overlay changes nothing in the top 200 rows, so the notice stays in its
        // corner.
        assertEquals(0, changed(with, without, 0, 0, 256, 200));

        Application app = RuntimeEnvironment.getApplication();
        Bundle md = new Bundle();
        md.putBoolean("yandex.application", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = md;
        assertEquals(null, copyright(MapTestSupport.staticMap(256, 256)));
    }
}

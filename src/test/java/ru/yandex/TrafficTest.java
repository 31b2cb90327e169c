/*
 * Runs the traffic layer end to end under Robolectric with native graphics. The test writes map
 * and service tiles into a loopback tile server's directory, builds a map centred on one tile,
 * toggles the jams button and samples pixels from the drawn frames. payload and line build the
 * service data as big-endian int records, so each test picks the style, speed and position of
 * every line in map units. The third test gives payloads straight to a ServiceTile to check how
 * far parsing reads. All tests share the process-wide TileManager singleton and the
 * "yandexmapkit.tile.server" property set by MapTestSupport.server, so the order is always server,
 * then tiles, then map.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.yandexmapkit.MapController.JAMS_LAYER_ID;
import static ru.yandex.yandexmapkit.MapController.MAP_LAYER_ID;

import android.graphics.Bitmap;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.tileserver.TileServer;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;
import ru.yandex.yandexmapkit.map.jams.JamsButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficTest {

    // Zoom 12: a tile is 2^18 map units, a pixel 2^11; the 256 px view is centred on tile (TX, TY).
    private static final int Z = 12, TX = 2000, TY = 1300, T = 1 << 18, PX = 1 << 11;
    /**
     * Map coordinates of the top-left corner of tile (TX, TY): 2000 * 2^18 = 524,288,000 and 1300
     * * 2^18 = 340,787,200, both inside int range.
     */
    private static final int LEFT = TX * T, TOP = TY * T;

    /**
     * Layout: the feature count, then for each feature its first three ints (style, float bits of
     * the speed, level), a point count and the raw coordinates. Nothing is checked here, so tests
     * can also build malformed records.
     */
    private static byte[] payload(int[]... features) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(features.length);
        for (int[] f : features) {
            d.writeInt(f[0]);
            d.writeInt(f[1]);
            d.writeInt(f[2]);
            // The point count is derived, not stored: a 7-int array from line gives (7 - 3) / 2 =
            // 2 points. An odd trailing int is still written, but it is not counted.
            d.writeInt((f.length - 3) / 2);
            for (int i = 3; i < f.length; i++) {
                d.writeInt(f[i]);
            }
        }
        return b.toByteArray();
    }

    /** A horizontal line across the centre tile, dy pixels below the view centre. */
    private static int[] line(int style, int dy) {
        return line(style, 0, dy);
    }

    private static int[] line(int style, float speed, int dy) {
        // The tile is 2^18 / 2^11 = 128 px, and its centre is the view centre. For dy = -20, y =
        // TOP + 131072 - 40960, which is 20 px above the centre.
        int y = TOP + T / 2 + dy * PX;
        // The line runs from 10 px to 118 px into the 128 px tile, so it crosses the centre column
        // at x = 64 px, which is where frame samples.
        return new int[]{style, Float.floatToIntBits(speed), 1, LEFT + 10 * PX, y, LEFT + 118 * PX, y};
    }

    /**
     * mkdirs creates the zoom and x directories, so each tile path can be written on its own.
     */
    private static void put(File dir, String path, byte[] data) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** White map tiles and service tiles around the centre; the centre one holds the lines. */
    private static void tiles(File dir, int version, byte[] lines) throws Exception {
        // A 5 x 5 block gives the map neighbouring tiles to request. Every pixel that frame
        // samples lies within 40 px of the centre, so it falls inside the centre tile.
        for (int x = TX - 2; x <= TX + 2; x++) {
            for (int y = TY - 2; y <= TY + 2; y++) {
                String p = "/" + Z + "/" + x + "/" + y;
                put(dir, "map" + p, MapTestSupport.png(0xFFFFFF));
                // Only the centre service tile holds lines. The others carry payload() with a
                // count of 0, so they parse cleanly and draw nothing.
                put(dir, "jams" + p, MapTestSupport.ytld(version, 0,
                        x == TX && y == TY ? lines : payload()));
            }
        }
    }

    private static MapView map() {
        return map(256, 256);
    }

    /**
     * The zoom and centre are set before the jams button is shown. The looper is then idled so
     * that the layout and the posts made during setup have run before any test clicks.
     */
    private static MapView map(int w, int h) {
        MapView view = MapTestSupport.staticMap(w, h);
        MapController mc = view.getMapController();
        mc.getMapModel().setZoom(Z);
        mc.getMapModel().setCenter(LEFT + T / 2, TOP + T / 2);
        view.showJamsButton(true);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Compares only the three low bytes (blue, green, red), each within 24. Alpha is ignored
     * because s stops at 16. Example: 0xD81C1C against 0xE02020 differs by 8, 4 and 4, so it
     * matches.
     */
    private static boolean near(int c, int e) {
        for (int s = 0; s < 24; s += 8) {
            if (Math.abs(((c >> s) & 0xff) - ((e >> s) & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    /** Waits until the drawn frame has these colours 20 px above, 20 px below, at and 40 px above the centre. */
    private static boolean frame(final MapView view, final int red, final int grey, final int back, final int speed)
            throws Exception {
        // Each poll draws a fresh bitmap, so the result reflects the tiles loaded by then. The
        // sample points match line(..., -20), line(..., 20), the background and line(..., -40).
        return MapTestSupport.waitFor(new Callable() {
            public Object call() {
                Bitmap b = MapTestSupport.draw(view);
                int x = b.getWidth() / 2, y = b.getHeight() / 2;
                return near(b.getPixel(x, y - 20), red) && near(b.getPixel(x, y + 20), grey)
                        && near(b.getPixel(x, y), back) && near(b.getPixel(x, y - 40), speed);
            }
        });
    }

    @Test
    public void trafficLinesAreDrawnInStyleColoursAndRemovedWhenHidden() throws Exception {
        TileServer server = MapTestSupport.server();
        // A map the size of a phone screen; the third line is picked by its speed, 30 km/h.
        tiles(server.getDir(), 1, payload(line(1, -20), line(4, 20), line(0, 30f, -40)));
        // The 540 x 960 size checks that line placement does not rely on the square 256 px view
        // used elsewhere.
        MapView view = map(540, 960);
        JamsButton b = (JamsButton) view.findViewById(R.id.ymk_jams_button);
        // Before the first click the jams layer is off, so all four samples are the white map.
        assertTrue(frame(view, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF));

        b.performClick();
        assertTrue(frame(view, 0xE02020, 0x606060, 0xFFFFFF, 0xFFC000));
        // The map tile is up to date until the service tile brings new data.
        TileManager tm = TileManager.getInstance();
        final Tile mapTile = tm.getTile(TX, TY, Z, MAP_LAYER_ID);
        // Render entry 0 of the map tile is taken as the listener that draws the traffic lines
        // over it.
        final TileRenderListener lines = ((TileRenderEntry) mapTile.renderEntries.get(0)).getRenderListener();
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return !lines.needsUpdate(mapTile);
            }
        }));
        ((ServiceTile) tm.getTile(TX, TY, Z, JAMS_LAYER_ID)).render(new TileStatistics());
        assertTrue(lines.needsUpdate(mapTile));

        b.performClick();
        // Turning the layer off clears the pending update straight away, with no wait.
        assertFalse(lines.needsUpdate(mapTile));
        assertTrue(frame(view, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF));

        // Night: darker red and yellow; style 4 has no night style and falls back to the day one.
        b.performClick();
        // Night mode is switched on only after the third click has turned the layer back on. The
        // expected background turns black along with the line colours.
        view.getMapController().setNightMode(true);
        assertTrue(frame(view, 0x901818, 0x606060, 0x000000, 0x9C7400));
        server.stop();
    }

    @Test
    public void buttonShowsLoadingWhilePendingThenInfoAndRefreshesTilesOnNewVersion() throws Exception {
        TileServer server = MapTestSupport.server();
        tiles(server.getDir(), 3, payload(line(1, -20)));
        // The info file is plain key=value lines. count is later shown as the button text, and
        // version is expected on the service layer.
        put(server.getDir(), "jams/info", "level=1\ncount=7\nversion=3\n".getBytes());
        final MapView view = map();
        final JamsButton b = (JamsButton) view.findViewById(R.id.ymk_jams_button);

        // A server that never answers keeps the info request pending: the button blinks.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("yandexmapkit.tile.server", "http://127.0.0.1:" + silent.getLocalPort());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, b.displayState);
        LevelListDrawable loading = (LevelListDrawable) b.levelDrawables[5];
        assertEquals(1, loading.getLevel());
        // The loading drawable's level flips every 750 ms of looper time: 1, then 0, then 1.
        shadowOf(Looper.getMainLooper()).idleFor(750, TimeUnit.MILLISECONDS);
        assertEquals(0, loading.getLevel());
        shadowOf(Looper.getMainLooper()).idleFor(750, TimeUnit.MILLISECONDS);
        assertEquals(1, loading.getLevel());
        // The 10 s timeout makes a client that never connected fail the test instead of hanging
        // it.
        silent.setSoTimeout(10000);
        Socket s = silent.accept();
        // The property is pointed back at the real server before the sockets are closed. The
        // retries that follow the failure therefore reach served files.
        System.setProperty("yandexmapkit.tile.server", server.getUrl());
        silent.close();
        s.close();
        // The failed request leaves no info; switching off and on asks again at once.
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                return b.displayState == 6;
            }
        }));
        // With the layer off, the background is the drawable at index 4.
        b.performClick();
        assertSame(b.levelDrawables[4], b.getBackground());
        b.performClick();
        final MapController mc = view.getMapController();
        // draw runs in every poll because the service tile is only requested when the map renders.
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                MapTestSupport.draw(view);
                ServiceTile st = (ServiceTile) TileManager.getInstance().getTile(TX, TY, Z, JAMS_LAYER_ID);
                return b.displayState == 1 && "7".equals(b.getText().toString())
                        && mc.getServiceMapLayer().version == 3 && st.getRenderData() != null;
            }
        }));

        // New traffic data: the layer version rises and the service tile is fetched again.
        tiles(server.getDir(), 4, payload(line(2, 30)));
        put(server.getDir(), "jams/info", "level=2\ncount=9\nversion=4\n".getBytes());
        // An off-then-on click pair asks for the info again, and that is how the new version 4 is
        // picked up.
        b.performClick();
        b.performClick();
        assertTrue(MapTestSupport.waitFor(new Callable() {
            public Object call() {
                MapTestSupport.draw(view);
                ServiceTile st = (ServiceTile) TileManager.getInstance().getTile(TX, TY, Z, JAMS_LAYER_ID);
                TileRenderData d = st.getRenderData();
                // The first feature's styleId being 2 shows that the tile holds the refetched data
                // and not the cached version-3 lines.
                return b.displayState == 2 && mc.getServiceMapLayer().version == 4
                        && st.getTileVersion() == 4 && d != null && d.features[0].styleId == 2;
            }
        }));
        server.stop();
    }

    @Test
    public void payloadParsingKeepsWholeLinesWithinTheData() throws Exception {
        ServiceTile t = new ServiceTile(RuntimeEnvironment.getApplication(), 1, 0, 0, 5, 2, "jams", true);
        TileStatistics stats = new TileStatistics();
        // The first feature carries 3 points, (10,40), (30,20) and (5,60). The second, {2, 0, 1,
        // 7, 7}, gives (5 - 3) / 2 = 1 point.
        byte[] p = payload(new int[]{3, Float.floatToIntBits(35f), 2, 10, 40, 30, 20, 5, 60},
                new int[]{2, 0, 1, 7, 7});
        t.setPureData(MapTestSupport.ytld(1, 0, p));
        t.render(stats);
        TileRenderData d = t.getRenderData();
        // The one-point line is dropped.
        assertEquals(1, d.featureCount);
        LineFeature f = d.features[0];
        // coordsCount is 6: the 3 points of the first feature, stored as x, y pairs.
        assertEquals("3 35.0 2 6", f.styleId + " " + f.speed + " " + f.level + " " + f.coordsCount);
        // The bounding box comes from the points: x runs from 5 to 30 and y from 20 to 60.
        assertEquals("5 20 30 60", f.minX + " " + f.minY + " " + f.maxX + " " + f.maxY);
        assertEquals(5, d.zoom);
        int version = d.version;

        // A count past the data, a cut point list, no header: no lines, and each render is newer.
        byte[] big = p.clone();
        // The count is the leading big-endian int 00 00 00 02. Setting byte 2 to 1 makes it 0x102
        // = 258 features, far more than the data holds.
        big[2] = 1;
        // The whole record is 4 + 16 + 6 * 4 = 44 bytes. Cutting it to 40 drops the last
        // coordinate, so the point list ends early.
        byte[][] bad = {big, Arrays.copyOf(payload(new int[]{1, 0, 1, 1, 1, 2, 2, 3, 3}), 40)};
        for (byte[] data : bad) {
            t.setPureData(MapTestSupport.ytld(1, 0, data));
            t.render(stats);
            assertEquals(0, t.getRenderData().featureCount);
            // The render version rises on every render, even when no lines result, so listeners
            // still see a change.
            assertTrue(t.getRenderData().version > version);
            version = t.getRenderData().version;
        }
        // Three bytes are shorter than the 32-byte header, so there is nothing to parse.
        t.setPureData(new byte[]{1, 2, 3});
        t.render(stats);
        assertEquals(0, t.getRenderData().featureCount);
    }
}

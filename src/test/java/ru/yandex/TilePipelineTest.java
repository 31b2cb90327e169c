/*
 * Drives the tile path end to end against a local TileServer. map() builds a 256x256 view at zoom
 * 2 centred on the world, and serve writes the files the server returns. await and expect redraw
 * the map until a tile status, a request count or pixel colours match. The tests change static
 * state (TileManager.downloadDisabled, tile size, HD mode, the shared cache), and tearDown or
 * finally blocks put it back so later tests start clean.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.yandex.yandexmapkit.MapController.JAMS_LAYER_ID;
import static ru.yandex.yandexmapkit.MapController.MAP_LAYER_ID;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.tileserver.TileServer;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;
import ru.yandex.yandexmapkit.map.TiledSurface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilePipelineTest {

    /**
     * Opaque ARGB colours; a drawn pixel that matches one shows which tile or layer painted it.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    private TileServer server;

    @Before
    public void setUp() throws Exception {
        server = MapTestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
        // Static flag: leaving it set would block downloads in every later test.
        TileManager.downloadDisabled = false;
    }

    @Test
    public void visibleTilesAreFetchedDecodedAndDrawnWithPlaceholders() throws Exception {
        // Tile (2,1) is wrapped in a header with version 3 and scale factor 0; tile (1,2) is never
        // served.
        serve("map/2/1/1", MapTestSupport.png(RED));
        serve("map/2/2/1", MapTestSupport.ytld(3, 0, MapTestSupport.png(BLUE)));
        serve("map/2/2/2", MapTestSupport.png(GREEN));
        TileManager.downloadDisabled = true;
        MapView map = map();
        // Waits until tile (1,1) reaches status 3 while the server has still seen no request for
        // it.
        await(map, TileManager.getInstance().getTile(1, 1, 2, MAP_LAYER_ID), 3, "/map/2/1/1", 0);
        int empty = TiledSurface.emptyBitmap.getPixel(20, 20);
        int noMap = TiledSurface.noMapBitmap.getPixel(20, 20);
        // The two placeholders must differ, or the checks below could not tell an unloaded slot
        // from a missing tile.
        assertNotEquals(empty, noMap);
        // Nothing loaded yet: the empty image everywhere.
        expect(map, new int[][] {{20, 20, empty}, {148, 20, empty}, {20, 148, empty}, {148, 148, empty}});

        TileManager.downloadDisabled = false;
        // The quadrants map to tiles: (20,20) to (1,1), (148,20) to (2,1), (20,148) to (1,2) and
        // (148,148) to (2,2). The unserved (1,2) shows the no-map placeholder.
        expect(map, new int[][] {{20, 20, RED}, {148, 20, BLUE}, {20, 148, noMap}, {148, 148, GREEN}});
        // Exactly one request per tile despite the many draws in expect.
        assertEquals(1, server.requests("/map/2/1/1"));
        // The missing tile was also requested once, not again on every draw.
        assertEquals(1, server.requests("/map/2/1/2"));
        Tile headed = TileManager.getInstance().getTile(2, 1, 2, MAP_LAYER_ID);
        assertEquals(3, headed.getTileVersion());
        assertEquals("t", headed.getTileName());
        assertEquals(0, headed.getTileScaleFactor());
    }

    @Test
    public void raisedLayerVersionFetchesTheTileAgain() throws Exception {
        serve("map/2/1/1", MapTestSupport.ytld(1, 0, MapTestSupport.png(RED)));
        MapView map = map();
        expect(map, new int[][] {{20, 20, RED}});
        serve("map/2/1/1", MapTestSupport.ytld(2, 0, MapTestSupport.png(BLUE)));
        // The server now has version 2, but the cached copy is not fetched again while the layer's
        // version stays at its old value.
        expect(map, new int[][] {{20, 20, RED}});
        assertEquals(1, server.requests("/map/2/1/1"));

        // Raising the layer's version to 2 makes the version-1 data out of date, which triggers
        // the second request.
        map.getMapController().getMapLayerByLayerId(MAP_LAYER_ID).version = 2;
        expect(map, new int[][] {{20, 20, BLUE}});
        assertEquals(2, server.requests("/map/2/1/1"));
    }

    @Test
    public void hdTilesSizeTheCacheAndNeedTheirScaleFactor() throws Exception {
        // HD mode turns on 256 px tiles and the @2x path suffix. The static cache is reset here
        // and again in finally, where these settings are undone.
        Tile.initDecodeOptions(RuntimeEnvironment.getApplication());
        Tile.setEnabled(true);
        Tile.setTileSize(256);
        TileManager.sharedCache = null;
        try {
            serve("map/2/1/1@2x", MapTestSupport.ytld(0, 100, MapTestSupport.png(RED)));
            MapView map = map();
            // The 256-pixel tile (1, 1) reaches from -128 to 128 on both axes.
            expect(map, new int[][] {{20, 20, RED}, {120, 120, RED}});
            TileManager tm = TileManager.getInstance();
            // The HD cache keeps 37 map and 37 traffic tiles: 80 unseen ones push out the first.
            for (int i = 0; i < 80; i++) {
                // Far-off tiles at zoom 10, none of them drawn; each getTile puts one into the
                // cache.
                tm.getTile(i, 0, 10, MAP_LAYER_ID);
            }
            assertNull(tm.getCache().get(Tile.makeTileId(0, 0, 10, MAP_LAYER_ID)));

            // Data of another scale factor is fetched again and replaced.
            Tile t = tm.getTile(1, 1, 2, MAP_LAYER_ID);
            // Afterwards the tile has made a second @2x request, reports the server's factor 100
            // and shows red again, not the hand-set green.
            t.setPureData(MapTestSupport.ytld(0, 0, MapTestSupport.png(GREEN)));
            tm.processTile(t, true);
            await(map, t, 3, "/map/2/1/1@2x", 2);
            assertEquals(100, t.getTileScaleFactor());
            expect(map, new int[][] {{20, 20, RED}});
        } finally {
            Tile.setEnabled(false);
            Tile.setTileSize(128);
            TileManager.sharedCache = null;
        }
    }

    @Test
    public void renderListenersDrawInPriorityOrderAndLeaveWhenRemoved() throws Exception {
        serve("map/2/1/1", MapTestSupport.png(RED));
        serve("map/2/2/1", MapTestSupport.png(RED));
        MapView map = map();
        TiledSurface surface = map.getMapController().getTiledSurface();
        // Top has priority 2 and paints a 32 px square; bottom has priority 1 and paints 128 px.
        // Top is added first yet shows over bottom, so priority, not insertion order, sets the
        // layering.
        Layer top = new Layer(2, YELLOW, 32);
        Layer bottom = new Layer(1, BLUE, 128);
        surface.addTileRenderListener(top);
        surface.addTileRenderListener(bottom);
        expect(map, new int[][] {{10, 10, YELLOW}, {100, 100, BLUE}});

        top.color = GREEN;
        // A new version makes needsUpdate true, so the tile is rendered again with the new colour.
        top.version++;
        expect(map, new int[][] {{10, 10, GREEN}, {100, 100, BLUE}});

        surface.removeTileRenderListener(top);
        // With top removed, (10,10) shows bottom's blue again.
        expect(map, new int[][] {{10, 10, BLUE}});
        for (int x = 1; x <= 2; x++) {
            for (int y = 1; y <= 2; y++) {
                // Removal also drops the listener's render entry from every tile it drew on.
                assertNull(TileManager.getInstance().getTile(x, y, 2, MAP_LAYER_ID).findRenderEntry(top));
            }
        }

        // A layer that fails on tile (1, 1), first in the queue, keeps no tile behind it from being drawn.
        surface.addTileRenderListener(new Layer(0, RED, 8) {
            public boolean needsUpdate(Tile tile) {
                return tile.tileX == 1;
            }

            public boolean renderTile(Tile tile, Canvas canvas) {
                throw new IllegalStateException();
            }
        });
        bottom.color = GREEN;
        bottom.version++;
        // (148,20) is in tile (2,1), which the throwing layer never asks to update, and turns
        // green once bottom is rendered again.
        expect(map, new int[][] {{148, 20, GREEN}});
    }

    @Test
    public void headerParsingRejectsMalformedData() {
        // The header holds the magic, version 7, data offset 40, a name length of 3 and the name,
        // then a count of 2 followed by the values 100 and 0, padded to 48 bytes.
        byte[] good = ByteBuffer.allocate(48).put("YTLD".getBytes()).putInt(7).putInt(40)
                .putShort((short) 3).put("map".getBytes()).putShort((short) 2).putInt(100).putInt(0).array();
        TileHeader h = new TileHeader(good);
        assertEquals(7, h.version);
        assertEquals("map", h.name);
        assertEquals(40, h.dataOffset);
        assertEquals(2, h.scales.size());
        assertEquals(100, ((TileScaleInfo) h.scales.get(0)).scaleFactor);

        // Case 0 is cut to 29 bytes, shorter than its data offset of 40. The other cases patch one
        // byte each: index 11 is the low byte of the data offset, and 13 the low byte of the name
        // length.
        byte[][] bad = {Arrays.copyOf(good, 29), good.clone(), good.clone(), good.clone(), good.clone()};
        bad[1][0] = 'X';  // no magic
        bad[2][11] = 60;  // data offset past the end
        bad[3][11] = 20;  // data offset inside the scales
        bad[4][13] = 50;  // name past the end
        Tile tile = new Tile(RuntimeEnvironment.getApplication(), 1, 0, 0, 0, 1, "map", false, false);
        for (int i = 0; i < bad.length; i++) {
            try {
                new TileHeader(bad[i]);
                fail("case " + i);
            } catch (IllegalArgumentException e) {
            }
            // Malformed data is still stored as given, but the tile keeps version 0.
            tile.setPureData(bad[i]);
            assertSame(bad[i], tile.getPureData());
            assertEquals(0, tile.getTileVersion());
        }
    }

    @Test
    public void cacheDropsLeastRecentlyUsedInvisibleTilesAndBitmaps() {
        // Holds at most 3 tiles and 2 bitmaps.
        TileCache cache = new TileCache(3, 2);
        Tile[] t = new Tile[4];
        for (int i = 0; i < 4; i++) {
            t[i] = new Tile(RuntimeEnvironment.getApplication(), i, i, 0, 5, 1, "map", false, false);
        }
        // Marked as visible, which the assertions below show keeps it and its bitmap through
        // eviction and freeMemory.
        t[0].checked = true;
        cache.put(0, t[0]);
        cache.put(1, t[1]);
        cache.put(2, t[2]);
        cache.release(t[1]);
        // After release(t[1]), tile 2 is the oldest invisible entry when tile 3 pushes the count
        // past three.
        cache.put(3, t[3]);
        // Over three tiles: the visible 0 stays, the least recently used 2 goes.
        assertNull(cache.get(2));
        assertSame(t[0], cache.get(0));

        int[] withBitmap = {0, 1, 3};
        for (int i = 0; i < withBitmap.length; i++) {
            Tile tile = t[withBitmap[i]];
            tile.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
            cache.onBitmapSet(tile);
        }
        // The third bitmap is one too many: the oldest invisible tile (1) loses its own.
        assertNull(t[1].getBitmap());
        assertNotNull(t[3].getBitmap());
        // freeMemory drops the bitmap of the invisible tile 3 but keeps the one on visible tile 0.
        cache.freeMemory();
        assertNull(t[3].getBitmap());
        assertNotNull(t[0].getBitmap());
    }

    @Test
    public void processTileStatesAndTileLookups() throws Exception {
        serve("map/5/30/30", MapTestSupport.png(RED));
        serve("map/5/31/30", MapTestSupport.png(RED));
        MapView map = map();
        TileManager tm = TileManager.getInstance();
        Tile t = tm.getTile(30, 30, 5, MAP_LAYER_ID);
        // The same coordinates give distinct tiles per layer; the traffic one is a ServiceTile
        // that starts with noData set.
        Tile st = tm.getTile(30, 30, 5, JAMS_LAYER_ID);
        assertSame(t, tm.getTile(30, 30, 5, MAP_LAYER_ID));
        assertTrue(st instanceof ServiceTile && st.noData);
        // Zoom 5 has tiles 0..31, so -1 and 32 return the shared empty tile; an unknown layer id
        // returns null.
        assertSame(TileManager.emptyTile, tm.getTile(-1, 0, 5, MAP_LAYER_ID));
        assertSame(TileManager.emptyTile, tm.getTile(32, 0, 5, MAP_LAYER_ID));
        assertNull(tm.getTile(0, 0, 5, 99));

        // No data: passive means none to come (4); active fetches only requested or visible tiles.
        tm.processTile(t, false);
        assertEquals(4, t.status);
        tm.processTile(t, true);
        assertEquals(3, t.status);
        Tile custom = tm.getTile(31, 30, 5, MAP_LAYER_ID);
        // A custom tile stays at status 3 even when requested, and its path is never fetched, as
        // the count of 0 below shows.
        custom.custom = true;
        custom.requested = true;
        tm.processTile(custom, true);
        assertEquals(3, custom.status);
        t.requested = true;
        tm.processTile(t, true);
        await(map, t, 3, "/map/5/30/30", 1);
        // The single download of a plain PNG leaves dataVersion at 1.
        assertEquals(1, t.dataVersion);
        assertEquals(0, server.requests("/map/5/31/30"));

        // Data older than the layer: fetched again, and what the server sends is taken as it is.
        serve("map/5/30/30", MapTestSupport.ytld(1, 0, MapTestSupport.png(BLUE)));
        map.getMapController().getMapLayerByLayerId(MAP_LAYER_ID).version = 4;
        tm.processTile(t, true);
        await(map, t, 3, "/map/5/30/30", 2);
        // The layer wants version 4 and the server's header says 1, yet the tile reports 4.
        assertEquals(4, t.getTileVersion());
        // Data of another scale factor, fetched for a tile whose layer is gone, is taken as it is.
        Tile orphan = new Tile(RuntimeEnvironment.getApplication(), 0, 30, 30, 5, 99, "gone", false, false);
        orphan.setPureData(MapTestSupport.ytld(1, 100, MapTestSupport.png(RED)));
        orphan.updating = true;
        tm.processTile(orphan, true);
        assertEquals(3, orphan.status);

        // A stopped downloader starts again; a service tile the server lacks keeps no data.
        map.getMapController().getTileDownloader().stop();
        st.requested = true;
        tm.processTile(st, true);
        // /jams/5/30/30 is never served, so the tile ends at status 4 with no data.
        await(map, st, 4, "/jams/5/30/30", 1);
        assertNull(st.getPureData());
    }

    /**
     * Paths are relative to the server's directory, so map/2/1/1 is served at /map/2/1/1; writing
     * the file again changes what later fetches get.
     */
    private void serve(String path, byte[] data) throws Exception {
        File f = new File(server.getDir(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * A 256x256 map at zoom 2 on the world's centre: tiles (1..2, 1..2) fill it, 128 px each.
     */
    private static MapView map() {
        MapView map = MapTestSupport.staticMap(256, 256);
        map.getMapController().getMapModel().setZoom(2);
        // 1<<29 is half of the 2^30-unit world, so the corner shared by tiles (1..2, 1..2) sits at
        // the screen's centre, pixel (128,128).
        map.getMapController().getMapModel().setCenter(1 << 29, 1 << 29);
        return map;
    }

    /**
     * Waits, drawing the map, until the tile has the status and the server has seen n requests.
     */
    private void await(final MapView map, final Tile t, final int status, final String path, final int n)
            throws Exception {
        assertTrue(path, MapTestSupport.waitFor(new Callable() {
            public Object call() {
                MapTestSupport.draw(map);
                // Each poll draws once, which drives the pipeline forward; the status and the
                // request count must match on the same poll.
                return Boolean.valueOf(t.status == status && server.requests(path) == n);
            }
        }));
    }

    /**
     * Waits until every {x, y, colour} shows on the drawn map.
     */
    private static void expect(final MapView map, final int[][] points) throws Exception {
        Callable shown = new Callable() {
            public Object call() {
                Bitmap b = MapTestSupport.draw(map);
                for (int i = 0; i < points.length; i++) {
                    if (b.getPixel(points[i][0], points[i][1]) != points[i][2]) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
        };
        // On timeout the points are asserted one by one in hex, so the failure names the first
        // wrong pixel.
        if (!MapTestSupport.waitFor(shown)) {
            Bitmap b = MapTestSupport.draw(map);
            for (int i = 0; i < points.length; i++) {
                assertEquals("pixel " + points[i][0] + "," + points[i][1], Integer.toHexString(points[i][2]),
                        Integer.toHexString(b.getPixel(points[i][0], points[i][1])));
            }
        }
    }

    // Fills a square from the tile's corner; needs an update until drawn at its version.
    private static class Layer implements TileRenderListener {
        final byte priority;
        final int size;
        volatile int color;
        volatile int version = 1;

        Layer(int priority, int color, int size) {
            this.priority = (byte) priority;
            this.color = color;
            this.size = size;
        }

        public boolean needsUpdate(Tile tile) {
            TileRenderEntry e = tile.findRenderEntry(this);
            // No entry yet, or an entry drawn at another version, means the tile needs rendering.
            return e == null || e.getVersion() != version;
        }

        public boolean renderTile(Tile tile, Canvas canvas) {
            // The version is read before drawing, so a bump during the draw leaves the entry
            // behind and the tile is rendered again.
            int v = version;
            Paint p = new Paint();
            p.setColor(color);
            canvas.drawRect(0, 0, size, size, p);
            tile.findRenderEntry(this).setVersion(v);
            return true;
        }

        public TileRenderEntry createEntry(Tile tile) {
            return new TileRenderEntry(this);
        }

        public boolean isVisible() {
            return true;
        }

        public byte getPriority() {
            return priority;
        }
    }
}

/*
 * Helpers shared by the map tests. They start a file-backed TileServer and point the map library
 * at it through a system property, build a started static MapView inside a Robolectric activity,
 * poll conditions while driving the main looper, and render views into bitmaps. They also write
 * minimal PNG and YTLD byte images, so tiles can be served without Android's encoders. waitFor is
 * the pump behind every asynchronous assertion in the tests.
 */
package ru.yandex.yandexmapkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.Robolectric;

import ru.yandex.tileserver.TileServer;

/**
 * Shared set-up for the tests: a tile server on loopback, a started static map, waiting and drawing.
 */
public final class MapTestSupport {

    private MapTestSupport() {
    }

    public static TileServer server() throws IOException {
        // Each call gets a fresh temporary directory. The system property is global, so the server
        // started last is the one the map uses.
        File dir = Files.createTempDirectory("tiles").toFile();
        TileServer server = new TileServer(dir);
        server.start();
        System.setProperty("yandexmapkit.tile.server", server.getUrl());
        return server;
    }

    /**
     * A MapView tagged "static" in a resumed Activity, laid out at w x h.
     */
    public static MapView staticMap(int w, int h) {
        // setup() takes the activity through to resumed, so the map is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.tag, "static")
                .addAttribute(android.R.attr.apiKey, "test-key")
                .build();
        MapView map = new MapView(activity, attrs);
        activity.setContentView(map, new ViewGroup.LayoutParams(w, h));
        // Idling runs the layout and the start-up work that the new MapView posts.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /**
     * Runs the main looper in small steps, letting background threads work, until cond holds.
     */
    public static boolean waitFor(Callable cond) throws Exception {
        // The deadline is 10 s of wall-clock time. On timeout the method returns false instead of
        // throwing, so callers assert on it, and any exception from cond propagates.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            // Advances 50 ms of looper time so that posted and delayed main-thread work runs
            // before each check.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(cond.call())) {
                return true;
            }
            // A real sleep lets the loader and render threads make progress between polls.
            Thread.sleep(20);
        }
        return false;
    }

    public static Bitmap draw(View view) {
        // The view must already be laid out, because Bitmap.createBitmap rejects a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A 128x128 PNG of one opaque colour, written without Android's encoder.
     */
    public static byte[] png(int color) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 128; y++) {
            // Each scanline starts with filter byte 0 (none), then 128 RGB triples. That is 128 *
            // 385 = 49,280 bytes in all.
            raw.write(0);
            for (int x = 0; x < 128; x++) {
                // write(int) keeps only the low 8 bits, so shifting by 16 and 8 picks out red and
                // green.
                raw.write(color >> 16);
                raw.write(color >> 8);
                raw.write(color);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, which is the form IDAT data takes. close()
        // finishes the stream before its bytes are read.
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(128);
        h.writeInt(128);
        // Bit depth 8, colour type 2 (RGB truecolour), then compression, filter and interlace
        // methods 0.
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * A PNG chunk is a length, a type, the data and a CRC. The CRC covers the type and the data
     * but not the length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        // getValue returns an unsigned 32-bit value in a long. The cast keeps the same 32 bits,
        // and writeInt writes them out.
        d.writeInt((int) crc.getValue());
    }

    /**
     * A YTLD header (magic, version, data offset 32, name "t", one scale factor) before the payload.
     */
    public static byte[] ytld(int version, int scaleFactor, byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The fields take 4 + 4 + 4 + 2 + 1 + 2 + 4 = 21 bytes. The loop below pads with zeros to
        // 32, so the payload starts at the offset the header states.
        d.writeBytes("YTLD");
        d.writeInt(version);
        d.writeInt(32);
        d.writeShort(1);
        d.writeBytes("t");
        d.writeShort(1);
        d.writeInt(scaleFactor);
        while (out.size() < 32) {
            d.write(0);
        }
        d.write(payload);
        return out.toByteArray();
    }
}

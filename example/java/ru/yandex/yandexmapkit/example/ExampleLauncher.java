/*
 * A Robolectric test runs the whole example from start to end. The tile server is started and its
 * URL put in the system property before the activity is built, because JamsController reads that
 * property for each info request. After the traffic button is clicked, a loop idles the main
 * looper until the tiled surface reports no pending tiles and the button shows a level from 0 to
 * 3, or until thirty seconds pass. The decor view is then drawn into a bitmap and saved, and the
 * finally block stops the server whatever happens.
 */
package ru.yandex.yandexmapkit.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.tileserver.TileServer;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * The host's part of the example: starts the tile server replacement on loopback with the sample data,
 * opens ExampleActivity under Robolectric, turns traffic on with its button as a user would, waits for
 * the tiles and draws the screen into target/example.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    private static final long TIMEOUT_MS = 30000;

    @Test
    public void start() throws Exception {
        File data = new File("stubs/tileserver/data");
        TileServer server = new TileServer(data);
        server.start();
        System.setProperty("yandexmapkit.tile.server", server.getUrl());
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            MapController controller = activity.getMapView().getMapController();
            View screen = activity.getWindow().getDecorView();
            JamsButton jams = (JamsButton) screen.findViewById(R.id.ymk_jams_button);
            // Runs the posted start-up work before the click, so the button acts on a started map.
            idle(200);
            jams.performClick();

            long end = System.currentTimeMillis() + TIMEOUT_MS;
            boolean ready = false;
            // When the deadline passes, ready stays false; the screen is still drawn and the flag
            // is printed.
            while (!ready && System.currentTimeMillis() < end) {
                idle(100);
                // The visible tiles have their images and the traffic info has reached the button.
                ready = !controller.getTiledSurface().updateTiles() && jams.displayState >= 0 && jams.displayState <= 3;
            }
            // Time for the traffic tiles to be fetched, parsed and drawn on the map tiles.
            idle(2000);
            // Asks the surface to update its tiles once more after the long wait, then idles so
            // that the result is drawn.
            controller.getTiledSurface().updateTiles();
            idle(500);

            // A decor view with zero width or height makes createBitmap throw
            // IllegalArgumentException.
            Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(frame));
            File out = new File("target/example.png");
            out.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(out);
            frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            System.out.println("Tile server: " + server.getUrl() + " serving " + data.getPath());
            print(server, data, "");
            System.out.println("Map ready: " + ready + ", traffic level " + jams.displayState
                    + ", count '" + jams.getText() + "'");
            System.out.println("Screen " + frame.getWidth() + "x" + frame.getHeight() + " drawn into " + out.getPath());
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the main looper and the map's threads run for about ms milliseconds.
     */
    private static void idle(long ms) throws InterruptedException {
        // Works in 50 ms steps, rounded up: ms = 120 runs t = 0, 50 and 100, three steps, about
        // 150 ms. The looper clock and real time both advance, so background threads get time to
        // post their results.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Prints each sample file that the map asked for.
     */
    private static void print(TileServer server, File dir, String path) {
        // listFiles gives null when dir is missing or is not a directory, so a missing data folder
        // prints nothing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Paths are built from the data root with a leading slash, so data/a/b.png becomes
            // /a/b.png, and that is the key passed to server.requests.
            String child = path + "/" + files[i].getName();
            if (files[i].isDirectory()) {
                print(server, files[i], child);
            } else if (server.requests(child) > 0) {
                System.out.println("loaded " + child);
            }
        }
    }
}

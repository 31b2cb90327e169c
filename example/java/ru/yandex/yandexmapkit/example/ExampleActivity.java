/*
 * Shows a map for the example by inflating the example layout, taking its MapView and turning on
 * the built-in screen buttons. getMapView exposes the view so a test driver can reach the map's
 * controller.
 */
package ru.yandex.yandexmapkit.example;

import android.app.Activity;
import android.os.Bundle;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;

/**
 * The library used as an app would: a layout with a static MapView and the built-in screen buttons.
 */
public class ExampleActivity extends Activity {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ymk_example);
        // The cast throws ClassCastException if ymk_example_map names a view of another type.
        mapView = (MapView) findViewById(R.id.ymk_example_map);
        mapView.showBuiltInScreenButtons(true);
    }

    public MapView getMapView() {
        return mapView;
    }
}

/*
 * Shows a single dot item at the device's latest location fix. startLocationUpdates registers one
 * listener with each available GPS or network provider on the main looper. Every fix goes through
 * onFix, which creates the item on the first fix and only moves it afterwards, then asks the map
 * controller to repaint. The requested flag stops repeated start calls from registering again
 * until stopLocationUpdates removes the listener. The overlay's monitor guards requested and
 * myLocationItem.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Shows the device's location as a dot. startLocationUpdates is called on resume, stopLocationUpdates on stop.
 */
public class MyLocationOverlay extends Overlay {

    /** Fixed id: OverlayManager finds this overlay by it. Counter ids are positive. */
    public static final int ID = -2;

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };
    /**
     * Minimum time between updates in milliseconds; the distance threshold passed is 0, so any
     * movement may be reported.
     */
    private static final long MIN_TIME = 1000L;

    private final Drawable dot;
    private final LocationListener listener = new Listener();
    private OverlayItem myLocationItem;
    /**
     * True once at least one provider accepted the listener; cleared by stopLocationUpdates.
     */
    private boolean requested;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
        // Above the app's overlays (priority 0), below the balloon.
        setPriority((byte) 100);
        dot = mapController.getContext().getResources().getDrawable(R.drawable.ymk_overlay_my_location);
    }

    public int getId() {
        return ID;
    }

    /**
     * Requests updates from the GPS and network providers that exist. Without the location
     * permission nothing is requested.
     */
    public synchronized void startLocationUpdates() {
        Context c = getMapController().getContext();
        // Either fine or coarse permission is enough; it returns early only when both are missing.
        if (c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = getLocationManager();
        // A second start before stop returns here, so providers are never registered twice.
        if (lm == null || requested) {
            return;
        }
        List all = lm.getAllProviders();
        for (int i = 0; i < PROVIDERS.length; i++) {
            // Providers the device does not list are skipped, and a null list skips them all.
            if (all == null || !all.contains(PROVIDERS[i])) {
                continue;
            }
            try {
                lm.requestLocationUpdates(PROVIDERS[i], MIN_TIME, 0f, listener, Looper.getMainLooper());
                // A provider that throws is skipped and the loop tries the next; requested stays
                // false only if none succeeded.
                requested = true;
            } catch (SecurityException e) {
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public synchronized void stopLocationUpdates() {
        LocationManager lm = getLocationManager();
        if (lm == null) {
            return;
        }
        try {
            // One call unregisters the listener from every provider. A SecurityException is
            // swallowed, and requested is still cleared so a later start can register again.
            lm.removeUpdates(listener);
        } catch (SecurityException e) {
        }
        requested = false;
    }

    /**
     * The item at the last fix; null until one arrives.
     */
    public synchronized OverlayItem getMyLocationItem() {
        return myLocationItem;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getMapController().getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void onFix(Location location) {
        GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
        synchronized (this) {
            // The first fix creates the item and adds it to the overlay; later fixes move the same
            // item, so the overlay holds at most one dot.
            if (myLocationItem == null) {
                myLocationItem = new OverlayItem(p, dot);
                addOverlayItem(myLocationItem);
            } else {
                myLocationItem.setGeoPoint(p);
            }
        }
        // Called outside the lock, so the repaint request never runs while this overlay's monitor
        // is held.
        getMapController().notifyRepaint();
    }

    private class Listener implements LocationListener {
        public void onLocationChanged(Location location) {
            if (location != null) {
                onFix(location);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }
}

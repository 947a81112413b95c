// Stand-in for the Android-SimpleLocation library (im.delight.android.location): written for this
// project from the app's calls, not the library's code.
package im.delight.android.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Location over LocationManager: the newest location known (last known fixes and the updates
 * received between beginUpdates and endUpdates). A missing permission gives no location, no crash.
 */
public class SimpleLocation {
    private static final long INTERVALO_MS = 10_000;
    private static final float DISTANCIA_M = 10f;

    private final LocationManager gestor;
    private Location ultima;
    private final LocationListener oyente = new LocationListener() {
        @Override public void onLocationChanged(Location ubicacion) { guardar(ubicacion); }
        @Override public void onStatusChanged(String proveedor, int estado, Bundle extras) { }
        @Override public void onProviderEnabled(String proveedor) { }
        @Override public void onProviderDisabled(String proveedor) { }
    };

    public SimpleLocation(Context contexto) {
        gestor = (LocationManager) contexto.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean hasLocationEnabled() {
        return gestor.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || gestor.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Opens the system's location settings screen. */
    public static void openSettings(Context contexto) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(contexto instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contexto.startActivity(intent);
    }

    public double getLatitude() {
        Location l = masReciente();
        return l == null ? 0 : l.getLatitude();
    }

    public double getLongitude() {
        Location l = masReciente();
        return l == null ? 0 : l.getLongitude();
    }

    public void beginUpdates() {
        for (String proveedor : gestor.getProviders(true)) {
            try {
                gestor.requestLocationUpdates(proveedor, INTERVALO_MS, DISTANCIA_M, oyente, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: no updates from it
            }
        }
    }

    public void endUpdates() {
        gestor.removeUpdates(oyente);
    }

    private Location masReciente() {
        for (String proveedor : gestor.getAllProviders()) {
            try {
                guardar(gestor.getLastKnownLocation(proveedor));
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
        return ultima;
    }

    private synchronized void guardar(Location ubicacion) {
        if (ubicacion != null && (ultima == null || ubicacion.getTime() >= ultima.getTime())) ultima = ubicacion;
    }
}

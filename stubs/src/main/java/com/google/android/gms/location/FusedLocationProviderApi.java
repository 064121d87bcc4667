/*
 * Stand-in for the Google Play services location API (not available here): fused location handed
 * on to android.location.LocationManager. A request listens to each enabled provider of GPS and
 * network, and every fix that the platform delivers goes to the listener on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, List<android.location.LocationListener>> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Unlike the fused provider, which chooses its sources by the request's priority, this stub
     * registers on each enabled GPS or network provider with the request's interval and a zero
     * minimum distance. The priority and the fastest interval play no part.
     */
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final Status status = client.checkConnected();
        if (!status.isSuccess()) {
            return new PendingResult<>(status);
        }
        final LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final List<android.location.LocationListener> registered = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                final android.location.LocationListener forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, Looper.getMainLooper());
                registered.add(forwarder);
            }
        }
        if (registered.isEmpty()) {
            return new PendingResult<>(new Status(8, "no location provider is enabled"));
        }
        forwarders.put(listener, registered);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        final List<android.location.LocationListener> registered = forwarders.remove(listener);
        if (registered != null) {
            final LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (android.location.LocationListener forwarder : registered) {
                locationManager.removeUpdates(forwarder);
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }
}

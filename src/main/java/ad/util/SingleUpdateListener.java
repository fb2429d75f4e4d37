package ad.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Asks a provider for one fresh fix, so that its last known location is current next time; the
 * update itself is not used.
 */
public class SingleUpdateListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

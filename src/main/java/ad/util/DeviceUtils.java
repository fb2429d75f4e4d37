/*
 * Device helpers that read the full screen size in pixels, decode a bitmap file with downsampling
 * bounded by a maximum size, and return the last known location as longitude followed by latitude.
 * The screen and location helpers return null when a service, a permission or data is missing.
 */
package ad.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;

public class DeviceUtils {

    public static int[] getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return null;
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full display size, not the area left over after the system bars.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // A zero or negative dimension gives null rather than an array.
        return width > 0 && height > 0 ? new int[]{width, height} : null;
    }

    public static Bitmap decodeSampledBitmap(File materialFile, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the dimensions into outWidth and outHeight; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(materialFile.getAbsolutePath(), options);
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (height > maxSize || width > maxSize) {
            int sampledHeight = height / sampleSize;
            int sampledWidth = width / sampleSize;
            // Example: for 4000x3000 and maxSize 1000, the sample size goes 2 (2000x1500), then 3
            // (1333x1000), then 4 (1000x750). It stops at 4 and steps back to 3. If only one side
            // exceeds maxSize, for example 2000x500, the loop never runs and the sample size stays
            // 1.
            while (sampledHeight >= maxSize && sampledWidth >= maxSize) {
                sampleSize++;
                sampledHeight = height / sampleSize;
                sampledWidth = width / sampleSize;
            }
            // Stepping back undoes the last increment, which had pushed one side below maxSize.
            if (sampleSize != 1) sampleSize--;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(materialFile.getAbsolutePath(), options);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public static double[] getLastLocation(Context context) {
        // Either fine or coarse location permission is enough to continue.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationManager = context.getSystemService(LocationManager.class);
        } else {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The location-enabled check exists only from API 28 onward; older versions go
            // straight on to provider selection.
            if (!locationManager.isLocationEnabled()) return null;
        }

        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);

        // Passing true limits the choice to enabled providers, so null means that no enabled
        // provider is available.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null) return null;

        List<String> providers = locationManager.getProviders(true);
        int index = providers.indexOf(bestProvider);
        // Moves the best provider to the front so it is tried first; an index of 0 or -1 leaves
        // the list as it is.
        if (index > 0) {
            providers.remove(index);
            providers.add(0, bestProvider);
        }

        SingleUpdateListener listener = new SingleUpdateListener();
        for (String provider : providers) {
            // This call only asks for a fresh fix, delivered on the main looper. The value used
            // below is whatever last known location the provider already holds.
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                // A fix with a longitude or latitude of exactly zero is skipped, and the next
                // provider is tried.
                if (location.getLongitude() != 0 && location.getLatitude() != 0) {
                    return new double[]{location.getLongitude(), location.getLatitude()};
                }
            }
        }
        return null;
    }
}

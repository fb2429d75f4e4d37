/*
 * Base class for the SDK tests. Before each test it starts AdServer if none is running, with an
 * ads file and media written to a temp folder, and points the SDK at it through the ad.server
 * property. It also grants fine location with a known GPS fix, clears the cached launcher ad,
 * initialises AdLoader and builds a fresh host activity. events records every AdListener callback
 * as text, and drain waits for the background executor and the main looper.
 */
package zuga.com.bainu.ad.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ad.cache.AdManager;
import ad.http.BackgroundExecutor;
import stubs.AdServer;
import zuga.com.bainu.ad.sdk.bean.User;
import zuga.com.bainu.ad.sdk.listener.AdListener;

/**
 * Runs the SDK from a host activity against the ad server stand-in (stubs/AdServer.java) on a
 * loopback port, with the location permission granted and a last location known.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * This is the host and port that MaterialDownloader.open replaces with ad.server, so these
     * urls reach the local server.
     */
    public static final String SERVER = "https://203.0.113.1:8088/";
    /**
     * The bytes that the server serves for the ads' images and that the tests write as cached
     * media. Tests compare media lengths with PNG.length.
     */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    public static AdServer server;

    public Application app;
    public Activity host;
    public final List<String> events = new ArrayList<>();
    public final AdListener listener = new AdListener() {
        public void onAdClicked(String source) { events.add("clicked " + source); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        public void onAdShow() { events.add("show"); }
    };

    @Before
    public void startHost() throws Exception {
        // The server is static and started only while it is still null, so later tests reuse it,
        // together with the tokens it has already issued.
        if (server == null) {
            File folder = Files.createTempDirectory("ads").toFile();
            Files.write(new File(folder, "splash.png").toPath(), PNG);
            Files.write(new File(folder, "cover.png").toPath(), PNG);
            // client_id and client_secret match the values AdLoader.init passes below, so the
            // token request succeeds. sleepTime 60 is what holds back a second launcher show.
            Files.write(new File(folder, "ads.properties").toPath(), String.join("\n",
                    "client_id=host-app", "client_secret=host-secret",
                    "launcher={\"url\":\"https://landing.test/\",\"type\":1,\"token\":\"launch-1\",\"sleepTime\":60,"
                            + "\"creative\":{\"url\":\"" + SERVER + "splash.png\",\"coverImage\":\"" + SERVER + "cover.png\"}}",
                    "native.feed=" + nativeAd("feed", "Fresh bread", 1),
                    "native.banner=" + nativeAd("banner", "Cold drinks", 2)).getBytes(StandardCharsets.UTF_8));
            // Port 0 lets the system pick a free port, which is read back for the property.
            server = AdServer.start(0, new File(folder, "ads.properties"));
            System.setProperty("ad.server", "127.0.0.1:" + server.server.getAddress().getPort());
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.9);
        location.setLongitude(106.9);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Clears the launcher ad that an earlier test left in memory, so the first load in each
        // test has to fetch.
        AdManager.INSTANCE.currentAd = null;
        // User(1) sets the gender that is sent with the user session.
        AdLoader.init(app, "host-app", "host-secret", new User(1));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static String nativeAd(String position, String body, int type) {
        return "{\"url\":\"https://" + position + ".test/\",\"type\":" + type + ",\"token\":\"" + position + "-1\","
                + "\"label\":\"Buy\",\"creative\":{\"username\":\"Shop " + position + "\",\"headImage\":\"" + SERVER
                + "icon.png\",\"bdetail\":\"" + body + "\",\"urls\":[{\"url\":\"" + SERVER + position + ".png\",\"size\":"
                + PNG.length + ",\"width\":1,\"height\":1}]}}";
    }

    /** Waits for what the background executor has queued, then runs what it posted to the main thread. */
    public static void drain() throws Exception {
        // The executor runs one task at a time in submission order, so when this empty task
        // finishes, every task queued before it has finished too. The 30 s limit fails the test
        // rather than letting it hang.
        BackgroundExecutor.executor.submit(new Runnable() {
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

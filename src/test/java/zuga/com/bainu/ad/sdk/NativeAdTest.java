/*
 * Tests native ads against AdServer in three parts. It loads each placement and checks the served
 * fields; it binds a loaded ad to a NativeAdView and counts show and click events and server
 * reports; and it persists NativeAdCache across instances, checking expiry and the size bound.
 * nativeListener keeps each loaded ad by its position and records the points of media-view clicks,
 * while the inherited listener records everything else.
 */
package zuga.com.bainu.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import ad.cache.NativeAdCache;
import app.launcher.model.Advertisement;
import app.launcher.model.NativeAd;
import zuga.com.bainu.ad.sdk.bean.UnifiedMedia;
import zuga.com.bainu.ad.sdk.bean.UnifiedNativeAd;
import zuga.com.bainu.ad.sdk.listener.NativeAdListener;
import zuga.com.bainu.ad.sdk.view.AdMediaView;
import zuga.com.bainu.ad.sdk.view.NativeAdView;

public class NativeAdTest extends StandInTest {

    public final Map<String, UnifiedNativeAd> loaded = new HashMap<>();
    public final List<Point> mediaClicks = new ArrayList<>();
    public final NativeAdListener nativeListener = new NativeAdListener() {
        public void onNativeAdLoaded(UnifiedNativeAd nativeAd) { loaded.put(nativeAd.getAdPosition(), nativeAd); }
        public void onMediaViewClick(View clickedView, Point clickedPosition, UnifiedNativeAd nativeAd) { mediaClicks.add(clickedPosition); }
    };

    /**
     * The fetch runs on the background executor, so drain waits for it and then runs the delivery
     * posted to the main thread.
     */
    public void load(String position) throws Exception {
        AdLoader.forNativeAd(host).withAdPosition(position).withNativeAdListener(nativeListener)
                .withAdListener(listener).build().load();
        drain();
    }

    @Test
    public void loadsEachPlacementWithItsServedFieldsAndFailsWithoutOne() throws Exception {
        load("feed");
        load("banner");
        // The server has no ad for an empty position, so this load gives the single failed 3.
        load("");
        UnifiedNativeAd banner = loaded.get("banner");
        assertEquals("Cold drinks", banner.getBody());
        assertEquals(SERVER + "icon.png", banner.getIcon());
        assertEquals("Shop banner", banner.getAdvertiser());
        assertEquals("Buy", banner.getCallToAction());
        // banner is served with type 2, which getMediaType reports as MEDIA_TYPE_VIDEO.
        assertEquals(UnifiedNativeAd.MEDIA_TYPE_VIDEO, banner.getMediaType());
        UnifiedMedia media = banner.getMedias().get(0);
        assertEquals(SERVER + "banner.png", media.getUrl());
        // The length comes from the size field served with the media entry, which nativeAd sets to
        // PNG.length.
        assertEquals(PNG.length, media.getLength());
        assertEquals("Fresh bread", loaded.get("feed").getBody());
        // With the host finished, load fails with code 1 before the cache is consulted, even
        // though feed is cached.
        host.finish();
        load("feed");
        assertEquals(Arrays.asList("failed 3", "failed 1"), events);
    }

    @Test
    public void boundAdReportsOneShowAndOneClickPerTokenAndHandsOnMediaTouches() throws Exception {
        load("feed");
        NativeAdView adView = new NativeAdView(host);
        LinearLayout content = new LinearLayout(host);
        TextView headline = new TextView(host);
        TextView body = new TextView(host);
        ImageView icon = new ImageView(host);
        Button callToAction = new Button(host);
        AdMediaView mediaView = new AdMediaView(host);
        for (View view : new View[]{headline, body, icon, callToAction, mediaView}) content.addView(view);
        adView.addView(content);
        adView.setAdvertiserView(headline).setBodyView(body).setIconView(icon).setCallToActionView(callToAction)
                .setMediaView(mediaView).setNativeAd(loaded.get("feed"));
        host.setContentView(adView);
        // Going visible, gone, then visible again gives two show events but only one exposure
        // report. Likewise, the two clicks below give two click events and one click report for
        // the token.
        adView.dispatchWindowVisibilityChanged(View.VISIBLE);
        adView.dispatchWindowVisibilityChanged(View.GONE);
        adView.dispatchWindowVisibilityChanged(View.VISIBLE);
        // A click on the ad view and a click on a registered child view both count.
        adView.performClick();
        body.performClick();
        drain();
        assertEquals(2, Collections.frequency(events, "show"));
        assertEquals(2, Collections.frequency(events, "clicked https://feed.test/"));
        assertEquals(1, Collections.frequency(server.reports, "/v1/ad-determine-exposure feed-1"));
        assertEquals(1, Collections.frequency(server.reports, "/v1/ad-click feed-1"));

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (3, 4) followed by a click reaches onMediaViewClick with that point.
        mediaView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 3, 4, 0));
        mediaView.performClick();
        assertEquals(Collections.singletonList(new Point(3, 4)), mediaClicks);

        // While the icon view is hidden, a click on the ad view is not counted, so the click count
        // stays at 2.
        icon.setVisibility(View.GONE);
        adView.performClick();
        assertEquals(2, Collections.frequency(events, "clicked https://feed.test/"));
    }

    @Test
    public void cacheSurvivesRestartWithoutExpiredAdsAndAtMostHundredPlacements() throws Exception {
        // Each save persists, so the second NativeAdCache created below reads back what this one
        // wrote.
        NativeAdCache cache = new NativeAdCache();
        String json = new JSONObject(nativeAd("p", "Body", 1)).toString();
        for (int i = 0; i <= 100; i++) {
            Advertisement<NativeAd> ad = new Advertisement<>(new NativeAd()).parseJson(new JSONObject(json));
            // There are 101 saves in all. p0 to p99 expire a minute ahead, and p100 expired a
            // second ago.
            ad.expireTime = System.currentTimeMillis() + (i == 100 ? -1000 : 60000);
            cache.saveAd("p" + i, ad);
        }
        NativeAdCache restored = new NativeAdCache();
        // 99 entries remain. p100 is dropped as expired, and p0, the oldest, gives way to the
        // hundred-entry bound.
        assertEquals(99, restored.ads.size());
        assertNull(restored.getCachedAd("p0", false));
        assertFalse(restored.ads.containsKey("p100"));
        assertNotNull(restored.getCachedAd("p99", true));
        // Media lengths also survive the restore.
        assertEquals(PNG.length, restored.getCachedAd("p1", true).creative.mediaAds.get(0).getLength());
    }
}

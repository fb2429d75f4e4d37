/*
 * Tests the launcher ad against AdServer. A first load finds nothing and fetches in the
 * background, a second load starts LauncherAdActivity, and the display, click, close and sleepTime
 * hold-off are then checked through the listener events and the server's report list. The other
 * tests cover the failure codes for missing media and for a finished host, muted video with its
 * volume toggle, and getApp before init.
 */
package zuga.com.bainu.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ad.cache.AdManager;
import ad.util.AdPreferences;
import ad.util.FileCacheUtils;
import app.launcher.model.Advertisement;
import app.launcher.model.MediaCreative;
import zuga.com.bainu.ad.sdk.activity.LauncherAdActivity;

public class LauncherAdTest extends StandInTest {

    @Test
    public void firstLoadFetchesThenTheAdShowsIsClickedAndCloses() throws Exception {
        Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse("https://landing.test/"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(landing, new ResolveInfo());

        // Nothing is cached yet, so the load fails at once with code 3 while the fetch is queued.
        // drain then waits for that fetch and for the media downloads that follow it.
        AdLoader.forLauncherAd(host).withAdListener(listener).build().load();
        assertEquals(Arrays.asList("failed 3"), events);
        drain();
        assertNotNull(AdPreferences.getString("launcher-ad", app));
        // getCacheFiles maps each media url to its cache file. The next test shows that a load
        // with the splash file missing fails with 4.
        for (File file : FileCacheUtils.getCacheFiles(new String[]{SERVER + "splash.png", SERVER + "cover.png"}, app))
            assertTrue(file.exists());

        AdLoader.forLauncherAd(host).withAdListener(listener).build().load();
        // This time the ad and its media are cached, so the load starts LauncherAdActivity from
        // the host.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LauncherAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LauncherAdActivity> controller = Robolectric.buildActivity(LauncherAdActivity.class, intent).setup();
        LauncherAdActivity activity = controller.get();
        // The image appears asynchronously. This loop polls up to 100 times with 50 ms between
        // tries, about 5 s in all, idling the main looper each time so that posted work runs.
        for (int i = 0; i < 100 && activity.launcherImageView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.launcherImageView.getDrawable());
        // drain lets the queued exposure report reach the server before its report list is
        // checked.
        drain();
        assertTrue(server.reports.contains("/v1/ad-determine-exposure launch-1"));

        // The click is reported with the ad's token. It opens the landing url, which resolves
        // through the ResolveInfo registered at the start, and it finishes the activity.
        activity.launcherImageView.performClick();
        drain();
        assertTrue(server.reports.contains("/v1/ad-click launch-1"));
        assertEquals(landing.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The events come in this order: the failure from the first load, then the show, then the
        // click with its landing url, and finally closed once the activity is destroyed.
        assertEquals(Arrays.asList("failed 3", "show", "clicked https://landing.test/", "closed"), events);

        // sleepTime (60 s) keeps the next show back
        AdLoader.forLauncherAd(host).withAdListener(listener).build().load();
        // Index 4 is the fifth event. Code 2 is what a load during the hold-off reports.
        assertEquals("failed 2", events.get(4));
    }

    @Test
    public void loadFailsWithoutActivityOrCachedMedia() throws Exception {
        // Fetches the launcher ad directly on this thread, then deletes its splash file. The ad is
        // then cached without its media, so the load fails with 4; after host.finish() the next
        // load fails with 1.
        AdManager.INSTANCE.fetchAd();
        for (File file : FileCacheUtils.getCacheFiles(new String[]{SERVER + "splash.png"}, app))
            assertTrue(file.delete());
        AdLoader.forLauncherAd(host).withAdListener(listener).build().load();
        host.finish();
        AdLoader.forLauncherAd(host).withAdListener(listener).build().load();
        assertEquals(Arrays.asList("failed 4", "failed 1"), events);
    }

    @Test
    public void videoPlaysMutedAndTheVolumeButtonTogglesSound() throws Exception {
        // The JSON has unquoted keys and single-quoted strings, which org.json accepts. Type 2
        // leads to the video view being shown, as the assertion below checks.
        Advertisement<MediaCreative> ad = new Advertisement<>(new MediaCreative()).parseJson(new JSONObject(
                "{url:'https://landing.test/',type:2,token:'video-1',creative:{url:'" + SERVER + "clip.mp4',width:1280,height:720}}"));
        // This only makes the clip's cache file exist. The player below plays the registered clip
        // data source, not this file.
        Files.write(FileCacheUtils.getCacheFiles(new String[]{ad.creative.url}, app)[0].toPath(), PNG);
        // The return value 0 is expected here. The activity start this call queues is then built
        // by hand from the host's next started intent.
        assertEquals(0, LauncherAdActivity.showLauncherAd(host, ad, 7));
        LauncherAdActivity activity = Robolectric.buildActivity(LauncherAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, activity.launcherVideoView.getVisibility());

        // Registering a 5000 ms clip lets prepare succeed, and the test then calls the video
        // view's prepared listener itself with that player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        shadowOf(activity.launcherVideoView).getOnPreparedListener().onPrepared(player);
        assertEquals(View.GONE, activity.launcherImageView.getVisibility());
        // Playback starts at volume 0. Each click on the volume view switches between 0 and 1 and
        // toggles the view's selected state.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertTrue(player.isPlaying());
        activity.volumeView.performClick();
        assertTrue(activity.volumeView.isSelected());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        activity.volumeView.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void getAppBeforeInitThrows() {
        AdLoader.application = null;
        assertThrows(RuntimeException.class, AdLoader::getApp);
    }
}

/*
 * Handles taps on a native ad layout. The caller assigns the view fields, then calls bindAd, which
 * stores the ad and registers this listener on the ad view, the media view and the optional body
 * view. A tap counts only while every required view is visible and nested inside adView. Taps on
 * the ad or body view look up the loader builder for the ad's position and the cached
 * Advertisement, may open its URL, notify the AdListener, and report the click once per token
 * through NativeAdCache's shared clickedTokens set. Taps on the media view go to the
 * NativeAdListener together with the tapped point.
 */
package app.ad.click;

import ad.cache.AuthManager;
import ad.cache.NativeAdCache;
import ad.http.BackgroundExecutor;
import ad.util.ExposureReporter;

import app.launcher.model.Advertisement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;
import java.util.Set;

import zuga.com.bainu.ad.sdk.AdLoader;
import zuga.com.bainu.ad.sdk.adloader.NativeAdLoader;
import zuga.com.bainu.ad.sdk.bean.UnifiedNativeAd;
import zuga.com.bainu.ad.sdk.view.AdMediaView;
import zuga.com.bainu.ad.sdk.view.NativeAdView;

public class NativeAdClickListener implements View.OnClickListener {
    public final NativeAdView adView;
    public UnifiedNativeAd nativeAd;
    public View headlineView;
    public View bodyView;
    public View callToActionView;
    public View iconView;
    public AdMediaView mediaView;
    public final ExposureReporter clickTracker = new ExposureReporter();

    public NativeAdClickListener(NativeAdView adView) {
        this.adView = adView;
    }

    public void bindAd(UnifiedNativeAd nativeAd) {
        // A null ad throws here, so the nativeAd null checks in onClick only matter for taps
        // arriving before bindAd.
        this.nativeAd = Objects.requireNonNull(nativeAd);

        adView.setOnClickListener(this);
        // mediaView must be assigned before bindAd; unlike bodyView it is not null-checked.
        mediaView.setOnClickListener(this);
        if (bodyView != null) {
            bodyView.setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(final View v) {
        if (hasHiddenViews()) {
            return;
        }

        if (v == adView || v == bodyView) {

            if (nativeAd == null) {
                return;
            }

            // Builders are registered by ad position; with none for this position the tap is
            // dropped.
            final AdLoader.Builder builder = NativeAdLoader.builderMap.get(nativeAd.getAdPosition());
            if (builder == null) {
                return;
            }

            // The builder holds the activity weakly, so get() can return null once it is
            // collected; starting an intent from a dead or finishing activity is avoided here.
            final Activity activity = builder.getActivity().get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            final Advertisement advertisement = NativeAdCache.instance.getCachedAd(nativeAd.getAdPosition(), false);
            if (advertisement == null) {
                return;
            }

            final String target = advertisement.url;
            // The URL is opened only when it is non-empty and AuthManager reports not valid; the
            // listener and click report below run either way.
            if (!TextUtils.isEmpty(target) && !AuthManager.getInstance().isValid()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                // Checking for a handling activity first avoids ActivityNotFoundException when
                // nothing can open the URI.
                if (!AdLoader.getApp().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                    activity.startActivity(intent);
                }
            }

            // The listener hears every tap, including repeats, because the once-per-token check
            // comes after it.
            if (builder.getAdListener() != null) {
                builder.getAdListener().onAdClicked(advertisement.url);
            }

            // each token's click is reported only once
            Set<String> reportSet = NativeAdCache.instance.clickedTokens;
            if(reportSet.contains(advertisement.token)) {
                return;
            }
            reportSet.add(advertisement.token);

            // The click report runs on BackgroundExecutor, not on the thread delivering the tap.
            BackgroundExecutor.executor.submit(new Runnable() {
                @Override
                public void run() {
                    clickTracker.reportClick(advertisement.token);
                }
            });


        } else if (v == mediaView) {
            if (nativeAd == null) {
                return;
            }

            final NativeAdLoader.Builder builder = NativeAdLoader.builderMap.get(nativeAd.getAdPosition());
            // A null point means no tapped position is available, and the callback is skipped.
            final Point point = mediaView.getClickedPosition();
            if (builder != null && builder.getNativeAdListener() != null && point != null) {
                builder.getNativeAdListener().onMediaViewClick(mediaView, point,  nativeAd);
            }
        }
    }

    // a click only counts while every required view is visible inside the ad view
    public final boolean hasHiddenViews() {
        // Any unassigned required view, or no bound ad, rejects the tap.
        if (adView == null || nativeAd == null ||
                headlineView == null || callToActionView == null || iconView == null || mediaView == null) {
            return true;
        }

        // Only each view's own visibility flag is checked; a visible child of a hidden parent
        // still passes this test.
        for (View view : new View[] {headlineView, callToActionView, iconView, mediaView}) {
            if (view.getVisibility() != View.VISIBLE) {
                return true;
            }
            if (!containsView(adView, view)) {
                return true;
            }
        }
        // bodyView is optional, but once set it must meet the same visibility and containment
        // rules.
        if (bodyView != null) {
            if (bodyView.getVisibility() != View.VISIBLE) {
                return true;
            }
            if (!containsView(adView, bodyView)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Depth-first search by reference through all descendants; for adView holding a FrameLayout
     * that holds the headline TextView, the headline is found one level down through recursion.
     */
    public final boolean containsView(ViewGroup viewGroup, View targetView) {
        int count = viewGroup.getChildCount();
        if (count <= 0) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view == targetView) {
                return true;
            }

            if (view instanceof ViewGroup) {
                if (containsView((ViewGroup) view, targetView)) {
                    return true;
                }
            }
        }
        return false;
    }


}

/*
 * A frame layout that binds a native ad to its child views through a single holder. The holder
 * stores the icon, call-to-action, advertiser, body and media views and also serves as the click
 * listener. setNativeAd passes the ad to the holder. When the window becomes visible, the holder
 * reports no hidden views and an ad is bound, the view notifies the listener registered for the
 * ad's position. It then submits a background task with the holder and the cached ad, but only for
 * a token not already recorded.
 */
package zuga.com.bainu.ad.sdk.view;

import ad.cache.NativeAdCache;
import ad.http.BackgroundExecutor;
import app.launcher.model.Advertisement;
import app.launcher.model.NativeAd;
import app.ad.click.ClickRunnable;
import app.ad.click.NativeAdClickListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import zuga.com.bainu.ad.sdk.adloader.NativeAdLoader;
import zuga.com.bainu.ad.sdk.bean.UnifiedNativeAd;

public class NativeAdView extends FrameLayout {

    /**
     * This one object is both the store for the registered child views and the only click listener
     * this view accepts.
     */
    public final NativeAdClickListener holder = new NativeAdClickListener(this);

    public NativeAdView(@NonNull Context context) {
        this(context, null);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getIconView() {
        return holder.iconView;
    }

    public NativeAdView setIconView(View iconView) {
        this.holder.iconView = iconView;
        return this;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Any other listener, including null, is silently ignored, so the holder cannot be
        // replaced or removed through this method.
        if (l != holder)
            return;
        super.setOnClickListener(l);
    }

    public View getCallToActionView() {
        return holder.callToActionView;
    }

    public NativeAdView setCallToActionView(View callToActionView) {
        holder.callToActionView = callToActionView;
        return this;
    }

    public View getAdvertiserView() {
        // The advertiser view is kept in the holder's headline field.
        return holder.headlineView;
    }

    public NativeAdView setAdvertiserView(View advertiserView) {
        holder.headlineView = advertiserView;
        return this;
    }

    public View getBodyView() {
        return holder.bodyView;
    }

    public NativeAdView setBodyView(View bodyView) {
        holder.bodyView = bodyView;
        return this;
    }

    public AdMediaView getMediaView() {
        return holder.mediaView;
    }

    public NativeAdView setMediaView(AdMediaView mediaView) {
        holder.mediaView = mediaView;
        return this;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        holder.bindAd(nativeAd);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != View.VISIBLE)
            return;
        // Nothing is reported while the holder reports hidden views or no ad is bound.
        if (holder.hasHiddenViews() || holder.nativeAd == null)
            return;
        // The builder is looked up by the ad's position, so the listener is the one registered for
        // that position.
        NativeAdLoader.Builder builder = NativeAdLoader.builderMap.get(holder.nativeAd.getAdPosition());
        if (builder != null && builder.getAdListener() != null)
            builder.getAdListener().onAdShow();
        Advertisement<NativeAd> ad = NativeAdCache.instance.getCachedAd(holder.nativeAd.getAdPosition(), false);
        if (ad == null)
            return;
        // each ad token is submitted only once
        Set<String> requested = NativeAdCache.instance.shownTokens;
        // The token set is shared through the cache instance, so a token recorded by one view also
        // blocks every other view.
        if (requested.contains(ad.token))
            return;
        requested.add(ad.token);
        BackgroundExecutor.executor.submit(new ClickRunnable(holder, ad));
    }
}

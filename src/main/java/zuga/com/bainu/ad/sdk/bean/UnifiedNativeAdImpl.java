/*
 * Adapts a served Advertisement<NativeAd> to UnifiedNativeAd by reading the ad and its creative on
 * each call. getMedias copies the media list every time, so a caller that changes the list leaves
 * the ad untouched. destroy removes the position's builder from NativeAdLoader.builderMap, where
 * clicks and shows of a bound ad look it up.
 */
package zuga.com.bainu.ad.sdk.bean;

import app.launcher.model.Advertisement;
import app.launcher.model.NativeAd;

import java.util.ArrayList;
import java.util.List;

import zuga.com.bainu.ad.sdk.adloader.NativeAdLoader;

/**
 * A loaded native ad as the host sees it: the served ad and the position it was loaded for.
 */
public class UnifiedNativeAdImpl implements UnifiedNativeAd {

    public final Advertisement<NativeAd> ad;
    public final String adPosition;

    public UnifiedNativeAdImpl(Advertisement<NativeAd> ad, String adPosition) {
        this.ad = ad;
        this.adPosition = adPosition;
    }

    @Override
    public String getBody() {
        return ad.creative.detail;
    }

    @Override
    public String getIcon() {
        return ad.creative.headImage;
    }

    @Override
    public int getMediaType() {
        return ad.getType();
    }

    @Override
    public List<UnifiedMedia> getMedias() {
        return new ArrayList<UnifiedMedia>(ad.creative.mediaAds);
    }

    @Override
    public String getCallToAction() {
        return ad.label;
    }

    @Override
    public String getAdvertiser() {
        return ad.creative.userName;
    }

    @Override
    public String getAdPosition() {
        return adPosition;
    }

    @Override
    public void destroy() {
        // The removal is by position alone, so it also drops a builder that a later load for the
        // same position has stored.
        NativeAdLoader.builderMap.remove(adPosition);
    }
}

package zuga.com.bainu.ad.sdk.bean;

import java.util.List;

public interface UnifiedNativeAd {

    /**
     * These are the values returned by getMediaType and by UnifiedMedia#getMaterialType.
     */
    int MEDIA_TYPE_IMAGE = 0x1;
    int MEDIA_TYPE_VIDEO = 0x2;

    /**
     * Get ad description
     *
     * @return String
     */
    String getBody();

    /**
     * Get ad icon
     *
     * @return String
     */
    String getIcon();

    /**
     * Returns the advertised returned asset.
     *
     * @see UnifiedMedia#getMaterialType()
     * @return int
     */
    int getMediaType();

    /**
     * Get a list of ad cover
     *
     * @return List<UnifiedMedia>
     */
    List<UnifiedMedia> getMedias();

    String getCallToAction();

    String getAdvertiser();

    /**
     * NativeAdView uses the ad position as the key to find the loader builder and the cached ad.
     */
    String getAdPosition();

    /**
     * Releases the ad when it is no longer used.
     */
    void destroy();
}

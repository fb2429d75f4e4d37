package zuga.com.bainu.ad.sdk.bean;

/**
 * Describes one image or video asset of a native ad. getMaterialType returns one of the
 * UnifiedNativeAd media type constants.
 */
public interface UnifiedMedia {

    /**
     * File type
     *
     * @see UnifiedNativeAd#MEDIA_TYPE_IMAGE
     * @see UnifiedNativeAd#MEDIA_TYPE_VIDEO
     * @return int
     */
    int getMaterialType();

    /**
     * Returns the advertised video/image.
     *
     * @return String
     */
    String getUrl();

    /**
     * Image/video size
     *
     * @return long
     */
    long getLength();

    /**
     * Picture width
     *
     * @return int
     */
    int getWidth();

    /**
     * Picture height
     *
     * @return int
     */
    int getHeight();

    /**
     * Video duration
     *
     * @return int
     */
    int getDuration();

    /**
     * Returns the cover image url of the video
     *
     * @return String
     */
    String getCoverImage();
}

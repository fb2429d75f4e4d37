package zuga.com.bainu.ad.sdk.listener;

/**
 * Ad lifecycle callbacks. onAdFailedToLoad receives the loader's nonzero error code.
 */
public interface AdListener {
    /**
     * Called when an ad is clicked.
     */
    void onAdClicked(String source);

    /**
     * Called when an ad close.
     */
    void onAdClosed();

    /**
     * Called when an ad is failed to load.
     */
    void onAdFailedToLoad(int errorCode);


    /**
     *  Called when an ad is show.
     */
    void onAdShow();

}

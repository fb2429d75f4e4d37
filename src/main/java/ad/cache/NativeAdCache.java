/*
 * Keeps one native ad per placement in an insertion-ordered map that mirrors a JSON object stored
 * in preferences under "native-ad". The constructor loads that JSON once and keeps only entries
 * that parse, are valid and have not yet expired. fetchAd requests one ad from the server only
 * when an access token, a user session tagId and a location are all present, then records the
 * outcome through saveAd. saveAd rewrites the whole stored JSON after every change. getCachedAd
 * only reads the map and never touches the network.
 */
package ad.cache;

import ad.http.ApiRequest;
import ad.http.ApiRequester;
import app.launcher.model.AccessToken;
import app.launcher.model.Advertisement;
import app.launcher.model.NativeAd;
import app.launcher.model.UserSession;
import ad.util.AdPreferences;
import ad.util.DeviceUtils;
import ad.util.Logger;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import zuga.com.bainu.ad.sdk.AdLoader;

public class NativeAdCache {

    public static final Logger log = new Logger(NativeAdCache.class);

    public static final NativeAdCache instance = new NativeAdCache();

    /**
     * Insertion order decides eviction in saveAd, so the earliest inserted placements go first;
     * putting an ad for a placement already present keeps that placement's original position.
     */
    public final Map<String, Advertisement<NativeAd>> ads;
    public final Set<String> shownTokens = new HashSet<>();
    public final Set<String> clickedTokens = new HashSet<>();

    public NativeAdCache() {
        ads = new LinkedHashMap<>();
        String jsonString = AdPreferences.getString("native-ad", AdLoader.getApp());
        JSONObject jsonNativeAds;
        if (TextUtils.isEmpty(jsonString)) {
            jsonNativeAds = new JSONObject();
        } else {
            try {
                jsonNativeAds = new JSONObject(jsonString);
            } catch (JSONException e) {
                log.error(e.getMessage(), e);
                jsonNativeAds = new JSONObject();
            }
        }
        log.info("jsonNativeAds:" + jsonNativeAds);
        Iterator<String> keys = jsonNativeAds.keys();
        long currentTime = System.currentTimeMillis();
        while (keys.hasNext()) {
            String adPlacement = keys.next();
            try {
                JSONObject adJson = jsonNativeAds.getJSONObject(adPlacement);
                Advertisement<NativeAd> ad = new Advertisement<>(new NativeAd()).parseJson(adJson);
                // Invalid and already expired entries never enter the map, so the next saveAd also
                // drops them from preferences.
                if (ad.isInvalid()) continue;
                if (ad.expireTime > currentTime) {
                    ads.put(adPlacement, ad);
                }
            } catch (JSONException e) {
                // A bad entry skips only its own placement; the other placements still load.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 获取缓存
     *
     * @param adPlacement     广告位
     * @param requireNotExpired 是否要求未过期
     * @return 广告
     */
    @Nullable
    public Advertisement<NativeAd> getCachedAd(String adPlacement, boolean requireNotExpired) {
        if (TextUtils.isEmpty(adPlacement)) return null;
        Advertisement<NativeAd> ad = ads.get(adPlacement);
        if (requireNotExpired) {
            long currentTime = System.currentTimeMillis();
            // An ad whose expireTime equals the current time counts as expired here.
            return (ad == null || ad.expireTime <= currentTime) ? null : ad;
        }
        // Entries were checked only at load time, so this can return an ad that has expired since
        // then.
        return ad;
    }

    /**
     * 从网络获取
     *
     * @param adPlacement 广告位
     * @return 广告
     */
    @Nullable
    public Advertisement<NativeAd> fetchAd(String adPlacement) {
        if (TextUtils.isEmpty(adPlacement)) return null;
        // Each of the prerequisite checks below returns null before any request is made and leaves
        // the cache unchanged.
        AccessToken accessToken = AuthManager.getInstance().fetchAccessToken(false);
        if (accessToken == null || TextUtils.isEmpty(accessToken.accessToken)) return null;
        UserSession userSession = AuthManager.getInstance().fetchUserSession(false);
        if (userSession == null || TextUtils.isEmpty(userSession.tagId)) return null;
        double[] lastLocation = DeviceUtils.getLastLocation(AdLoader.getApp());
        if (lastLocation == null) return null;
        ApiRequest request = new ApiRequest();
        request.url = "https://203.0.113.1:8088/v1/ad-search/one";
        request.addParam("access_token", accessToken.accessToken);
        request.addParam("tagId", userSession.tagId);
        request.addParam("adPlacement", adPlacement);
        // Index 0 is longitude and index 1 is latitude, so a device at longitude 116.4 and
        // latitude 39.9 sends "116.4,39.9".
        request.addParam("location", lastLocation[0] + "," + lastLocation[1]);
        JSONObject jsonResponse = ApiRequester.instance.request(request);
        // ApiRequester also returns null for a missing "ET", a nonzero code or a parse failure; in
        // all of these cases the cached ad is kept.
        if (jsonResponse == null) return null; // 网络请求失败
        try {
            //noinspection unchecked
            Advertisement<NativeAd> ad = new Advertisement<>(new NativeAd()).parseJson(jsonResponse);
            if (ad.isInvalid()) {
                // A response that is invalid or already expired removes any earlier ad for this
                // placement, so a later getCachedAd returns null for it.
                saveAd(adPlacement, null);
                return null;
            }
            long currentTime = System.currentTimeMillis();
            if (ad.expireTime <= currentTime) {
                saveAd(adPlacement, null);
                return null;
            }
            saveAd(adPlacement, ad);
            return ad;
        } catch (JSONException e) {
            Logger.instance.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Passing a null ad deletes the placement. After that the method caps the map at 100
     * placements and persists everything that remains.
     */
    public final void saveAd(String adPlacement, Advertisement<NativeAd> ad) {
        if (ad == null) {
            ads.remove(adPlacement);
        } else {
            ads.put(adPlacement, ad);
        }
        Set<String> adPlacements = ads.keySet();
        // Example: a new placement that brings the count to 101 gives excessCount 1, so the first
        // inserted placement is removed and the new one, which is last, stays. Keys are gathered
        // before removal because removing through the map while this iterator is open would break
        // the iteration.
        final int excessCount = adPlacements.size() - 100;
        if (excessCount > 0) { // 删除过多缓存
            List<String> toRemove = new ArrayList<>();
            Iterator<String> iterator = adPlacements.iterator();
            for (int i = 0; i < excessCount; i++) {
                toRemove.add(iterator.next());
            }
            for (String key : toRemove) {
                ads.remove(key);
            }
        }
        JSONObject jsonAds = new JSONObject();
        try {
            // adPlacements is a live view of the key set, so it already reflects the evictions
            // above.
            for (String key : adPlacements) {
                jsonAds.put(key, ads.get(key).toJson());
            }
        } catch (JSONException e) {
            // A failure here stops the loop early, and only the entries serialized before it are
            // written below.
            e.printStackTrace();
        }
        AdPreferences.putString("native-ad", jsonAds.toString(), AdLoader.getApp());
    }
}

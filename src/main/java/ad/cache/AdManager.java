/*
 * Keeps one launcher advertisement in memory, restores it from preferences and refreshes it from
 * the server, then downloads its media files into the cache. restoreAd reads the JSON saved under
 * "launcher-ad" and keeps the ad only if it is valid and not yet expired. fetchAd needs a token
 * and a user session from AuthManager, the screen size and a last location before it asks for a
 * new ad, and it saves or clears the stored JSON to match the answer. Both paths set currentAd,
 * which preloadMaterials then reads; fetchAd ends by calling it even when no request was made.
 */
package ad.cache;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ad.http.ApiRequest;
import ad.http.ApiRequester;
import ad.http.MaterialDownloader;
import ad.util.AdPreferences;
import ad.util.DeviceUtils;
import ad.util.FileCacheUtils;
import ad.util.Logger;
import app.launcher.model.AccessToken;
import app.launcher.model.Advertisement;
import app.launcher.model.MediaCreative;
import app.launcher.model.UserSession;
import zuga.com.bainu.ad.sdk.AdLoader;

public class AdManager
{
  /**
   * Shared instance, built in the static block after the logger is created.
   */
  public static final AdManager INSTANCE;

  static
  {
    // created for its side effect only; the instance is not kept
    new Logger(AdManager.class);
    INSTANCE = new AdManager();
  }

  /**
   * Shared between the fetch and preload paths and may be null; volatile so each thread reads the
   * latest ad.
   */
  public volatile Advertisement<MediaCreative> currentAd;
  /**
   * Keeps a second preload from starting while one runs; it is set under the object lock and
   * cleared at the end of preloadMaterials.
   */
  public volatile boolean loading = false;

  public void restoreAd()
  {
    String json = AdPreferences.getString("launcher-ad", AdLoader.getApp());
    if(TextUtils.isEmpty(json)) return;
    try
    {
      Advertisement<MediaCreative> ad = new Advertisement<>(new MediaCreative()).parseJson(new JSONObject(json));
      // expireTime is compared with wall-clock milliseconds, so a stored ad without an expireTime
      // key (left at 0) is dropped.
      if(!ad.isInvalid() && ad.expireTime > System.currentTimeMillis())
      {
        this.currentAd = ad;
      }
    }
    catch(JSONException exception)
    {
      Logger.instance.error(exception.getMessage(), exception);
    }
  }

  public void fetchAd()
  {
    AuthManager authManager = AuthManager.getInstance();
    AccessToken accessToken = authManager.fetchAccessToken(false);
    // Holds the token and the tag id, and stays null unless both are non-empty; a null value skips
    // the request.
    String[] userInfo = null;
    if(accessToken != null && !TextUtils.isEmpty(accessToken.accessToken))
    {
      UserSession userSession = authManager.fetchUserSession(false);
      if(userSession != null && !TextUtils.isEmpty(userSession.tagId))
      {
        userInfo = new String[]{accessToken.accessToken, userSession.tagId};
      }
    }
    if(userInfo != null)
    {
      int[] size = DeviceUtils.getScreenSize(AdLoader.getApp());
      if(size != null)
      {
        double[] location = DeviceUtils.getLastLocation(AdLoader.getApp());
        if(location != null)
        {
          ApiRequest request = new ApiRequest();
          request.url = "https://203.0.113.1:8088/v1/ad-search/kp/one";
          request.addParam("access_token", userInfo[0]);
          request.addParam("tagId", userInfo[1]);
          request.addParam("width", String.valueOf(size[0]));
          request.addParam("height", String.valueOf(size[1]));
          request.addParam("location", location[0] + "," + location[1]);
          // A null response leaves both currentAd and the stored JSON unchanged.
          JSONObject json = ApiRequester.instance.request(request);
          if(json != null)
          {
            try
            {
              Advertisement<MediaCreative> ad = new Advertisement<>(new MediaCreative()).parseJson(json);
              if(!ad.isInvalid())
              {
                // The raw server JSON is stored rather than toJson output, so restoreAd parses the
                // same format the server sent.
                AdPreferences.putString("launcher-ad", json.toString(), AdLoader.getApp());
                this.currentAd = ad;
              }
              else
              {
                // An invalid answer clears both the saved JSON and memory, so restoreAd cannot
                // bring the old ad back.
                AdPreferences.putString("launcher-ad", null, AdLoader.getApp());
                this.currentAd = null;
              }
            }
            catch (JSONException exception)
            {
              Logger.instance.error(exception.getMessage(), exception);
            }
          }
        }
      }
    }
    // Runs even when the request was skipped, so an ad restored from preferences still gets its
    // files downloaded.
    preloadMaterials();
  }

  public final void preloadMaterials()
  {
    // Without a creative url there is nothing to download.
    if(this.currentAd == null || this.currentAd.creative == null || this.currentAd.creative.url == null)
      return;
    // Checking and setting the flag under the lock stops two callers from both passing the check.
    synchronized(this)
    {
      if(this.loading) return;
      else this.loading = true;
    }
    // The main url comes first and the cover image second; an empty cover gives a one-element
    // array.
    String[] urls = TextUtils.isEmpty(this.currentAd.creative.coverImage) ?
        new String[]{this.currentAd.creative.url} :
        new String[]{this.currentAd.creative.url, this.currentAd.creative.coverImage};
    File[] cacheFiles = FileCacheUtils.getCacheFiles(urls, AdLoader.getApp());
    if(cacheFiles != null)
    {
      // cacheFiles is read in step with urls by position, so the file at position 1 receives the
      // cover image.
      int index = -1;
      for(File cacheFile : cacheFiles)
      {
        index++;
        // Files already present are skipped, so a later preload only fetches what is still
        // missing.
        if(!cacheFile.exists())
        {
          ApiRequest request = new ApiRequest();
          request.url = urls[index];
          MaterialDownloader.getInstance().download(request, cacheFile);
        }
      }
    }
    this.loading = false;
  }
}

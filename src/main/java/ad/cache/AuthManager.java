/*
 * Holds the client credentials and fetches and caches an OAuth access token and a user session for
 * ad requests. setCredentials must run first: it stores the client id and secret and creates the
 * session with its user, and without that session fetchUserSession returns null. fetchAccessToken
 * trades the credentials for a token with the client-credentials grant; fetchUserSession needs
 * that cached token, finds or creates a device tag id, registers it with the server and takes the
 * session's expiry from the reply. Both keep their result in volatile fields and return the cached
 * value until it expires, unless clearCache is true.
 */
package ad.cache;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ad.http.ApiRequest;
import ad.http.ApiRequester;
import ad.util.Logger;
import app.launcher.model.AccessToken;
import app.launcher.model.UserSession;
import zuga.com.bainu.ad.sdk.AdLoader;
import zuga.com.bainu.ad.sdk.bean.User;

public class AuthManager
{
  static
  {
    // created for its side effect only; the instance is not kept
    new Logger(AuthManager.class);
  }

  public volatile AccessToken accessToken;
  public volatile UserSession userSession;
  public volatile String clientId;
  public volatile String clientSecret;

  public AuthManager()
  {
  }

  /**
   * The holder class is initialised on first use, so the shared instance is created on the first
   * call.
   */
  public static @NonNull AuthManager getInstance()
  {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Replaces any earlier session, so tagId is dropped and expireTime starts at 0, which makes the
   * next fetchUserSession call contact the server.
   */
  public void setCredentials(@NonNull String clientId, @NonNull String clientSecret, @NonNull User user)
  {
    Objects.requireNonNull(clientId);
    Objects.requireNonNull(clientSecret);
    Objects.requireNonNull(user);
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.userSession = new UserSession();
    this.userSession.user = user;
  }

  public boolean isValid()
  {
    return "<CLIENT_ID>".equals(this.clientId) &&
        "<CLIENT_SECRET>".equals(this.clientSecret);
  }

  public @Nullable AccessToken fetchAccessToken(boolean clearCache)
  {
    long now = System.currentTimeMillis();
    // expiresAt is issuedAt plus the server's expires_in, so the cached token is returned while
    // now is still below that sum.
    if(!clearCache && this.accessToken != null && now < this.accessToken.expiresAt)
      return this.accessToken;
    ApiRequest request = new ApiRequest();
    request.url = "https://203.0.113.1:8088/oauth/token";
    request.addParam("client_id", this.clientId);
    request.addParam("client_secret", this.clientSecret);
    request.addParam("grant_type", "client_credentials");
    request.addParam("scope", "select");
    JSONObject json = ApiRequester.instance.request(request);
    // On a failed request the previously cached token stays in the field, but null is returned.
    if(json == null) return null;
    try
    {
      // now is passed as the issue time, so the expiry is measured from before the request was
      // sent.
      AccessToken accessToken = new AccessToken(now).parseJson(json);
      // An invalid token leaves the earlier cached token in place and returns null.
      if(!accessToken.isInvalid()) this.accessToken = accessToken;
      else return null;
    }
    catch (JSONException exception)
    {
      Logger.instance.error(exception.getMessage(), exception);
      return null;
    }
    return this.accessToken;
  }

  public @Nullable UserSession fetchUserSession(boolean clearCache)
  {
    long now = System.currentTimeMillis();
    if(!clearCache && this.userSession != null && now < this.userSession.expireTime)
      return this.userSession;
    // Uses the token already cached by fetchAccessToken and does not fetch one itself, so
    // fetchAccessToken has to succeed first.
    if(this.userSession == null || this.userSession.user == null || this.accessToken == null) return null;

    Application app = AdLoader.getApp();

    // A stored id is looked up in public storage first, then in the app's private files
    File idFile = null;
    // The public file is used only when read permission is granted and the file exists; otherwise
    // the private file is tried.
    if(ContextCompat.checkSelfPermission(app, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
    {
      File externalFile = new File(Environment.getExternalStoragePublicDirectory("acme/ad/"), "orbit-ad-id");
      if(externalFile.exists()) idFile = externalFile;
    }
    if(idFile == null) idFile = new File(app.getFilesDir(), "orbit-ad-id");

    // The id is resolved in order: stored file, advertising id, android id, then a random UUID.
    String tagId = null;
    if(idFile.exists())
    {
      try(Reader fileReader = new FileReader(idFile); BufferedReader reader = new BufferedReader(fileReader))
      {
        // Only the first line is read; an empty file yields no id and falls through to the next
        // source.
        tagId = reader.readLine();
      }
      catch (Exception exception)
      {
        tagId = null;
      }
    }
    if(TextUtils.isEmpty(tagId))
    {
      try
      {
        if(AdvertisingIdClient.isAdvertisingIdProviderAvailable(app))
          tagId = AdvertisingIdClient.getAdvertisingIdInfo(app).get().getId();
      }
      catch (Exception exception)
      {
        // no advertising id available; fall back to the android id below
      }
    }
    if(TextUtils.isEmpty(tagId))
      tagId = Settings.Secure.getString(app.getContentResolver(), "android_id");
    // Only a generated UUID is written to a file; ids from the advertising or android id are not
    // stored.
    if(TextUtils.isEmpty(tagId))
    {
      tagId = UUID.randomUUID().toString();
      File outFile;
      // Writes to public storage when write permission is granted, otherwise to the private files
      // directory, the same two places the read above checks.
      if(ContextCompat.checkSelfPermission(app, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        outFile = new File(Environment.getExternalStoragePublicDirectory("acme/ad/"), "orbit-ad-id");
      else
        outFile = new File(app.getFilesDir(), "orbit-ad-id");
      try(FileWriter writer = new FileWriter(outFile))
      {
        writer.write(tagId);
      }
      catch (Exception exception)
      {
        // the generated id is used even if it could not be stored
      }
    }
    // Set before the request, so the tag id stays on the session even if registration fails.
    this.userSession.tagId = tagId;

    ApiRequest request = new ApiRequest();
    request.url = "https://203.0.113.1:8088/v1/clientele";
    request.addParam("tagId", this.userSession.tagId);
    request.addParam("gender", String.valueOf(this.userSession.user.getGender()));
    request.addParam("mediaId", "acme");
    request.addParam("access_token", this.accessToken.accessToken);

    JSONObject json = ApiRequester.instance.request(request);
    // A failed request returns null but leaves expireTime unchanged, so the next call tries again.
    if(json == null) return null;

    try
    {
      // The server's expireTime is later compared with currentTimeMillis, so it is used as epoch
      // milliseconds; a reply without it returns null.
      if(!json.has("expireTime")) return null;
      this.userSession.expireTime = json.getLong("expireTime");
    }
    catch (JSONException exception)
    {
      return null;
    }
    return this.userSession;
  }

  public static final class SingletonHolder
  {
    public static final AuthManager INSTANCE = new AuthManager();
  }
}

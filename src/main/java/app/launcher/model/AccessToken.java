/*
 * Parses an OAuth token response, turning the relative expires_in into an absolute expiry counted
 * from the issue time given to the constructor.
 */
package app.launcher.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken implements JsonModel<AccessToken>
{
  public String accessToken;
  public String tokenType;
  public long expiresAt;
  public String scope;

  public long issuedAt;

  public AccessToken(long issuedAt)
  {
    this.issuedAt = issuedAt;
  }

  @Override
  public AccessToken parseJson(JSONObject json) throws JSONException
  {
    if(json.has("access_token")) this.accessToken = json.getString("access_token");
    if(json.has("token_type")) this.tokenType = json.getString("token_type");
    // The value is added as given; for example, issuedAt 5000 and expires_in 3600 give expiresAt
    // 8600.
    if(json.has("expires_in")) this.expiresAt = this.issuedAt + json.getLong("expires_in");
    if(json.has("scope")) this.scope = json.getString("scope");
    return this;
  }

  @Override
  public JSONObject toJson()
  {
    return null;
  }

  @Override
  public boolean isInvalid()
  {
    // Requires the token, type and scope; expiry is not checked here, because fetchAccessToken
    // checks it.
    return TextUtils.isEmpty(this.accessToken) || TextUtils.isEmpty(this.tokenType) || TextUtils.isEmpty(this.scope);
  }
}

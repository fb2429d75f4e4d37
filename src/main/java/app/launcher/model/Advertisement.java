/*
 * One advertisement with its creative, read from server JSON, written back to JSON and passed
 * between components as a Parcelable. The creative's type is fixed by the object given to the
 * constructor, and parseJson fills that object in place instead of making a new one. For parcels,
 * the creative's class name is written before the creative so the reading side can find a class
 * loader for it, and the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package app.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ad.util.Logger;

public class Advertisement<Creative extends JsonModel & Parcelable> implements JsonModel<Advertisement<Creative>>, Parcelable
{
  public String url;
  public int type;
  public String token;
  public long expireTime;
  public Creative creative;
  /**
   * Taken from the creative's runtime class and final, so both constructors must set it.
   */
  public final String creativeClassName;
  public String label;
  public long sleepTime;

  public Advertisement(Creative creative)
  {
    this.creative = creative;
    // creative must be non-null, or getClass throws a NullPointerException here.
    this.creativeClassName = creative.getClass().getName();
  }

  @SuppressWarnings("unchecked")
  public Advertisement(Parcel in)
  {
    this.url = in.readString();
    this.type = in.readInt();
    this.token = in.readString();
    this.expireTime = in.readLong();
    this.creativeClassName = in.readString();
    this.label = in.readString();
    this.sleepTime = in.readLong();
    try
    {
      // If the class cannot be found, the creative is left null and the error is logged, so
      // isInvalid then reports the ad as invalid.
      this.creative = this.creativeClassName == null ? null : in.readParcelable(Class.forName(this.creativeClassName).getClassLoader());
    } catch (ClassNotFoundException exception)
    {
      this.creative = null;
      Logger.instance.error(exception.getMessage(), exception);
    }
  }

  @Override
  public Advertisement<Creative> parseJson(JSONObject json) throws JSONException
  {
    // Missing keys leave fields unchanged, so parsing into a fresh object keeps 0 or null for
    // them.
    if(json.has("url")) this.url = json.getString("url");
    if(json.has("type")) this.type = json.getInt("type");
    if(json.has("token")) this.token = json.getString("token");
    if(json.has("expireTime")) this.expireTime = json.getLong("expireTime");
    // Fills the creative given to the constructor rather than replacing it.
    if(json.has("creative")) this.creative.parseJson(json.getJSONObject("creative"));
    if(json.has("label")) this.label = json.getString("label");
    if(json.has("sleepTime")) this.sleepTime = json.getLong("sleepTime");
    return this;
  }

  @Override
  public JSONObject toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    // Empty strings are left out while numbers are always written, so absent numeric fields come
    // back as 0 after a round trip.
    if(!TextUtils.isEmpty(this.url)) json.put("url", this.url);
    if(!TextUtils.isEmpty(this.token)) json.put("token", this.token);
    json.put("type", this.type);
    json.put("expireTime", this.expireTime);
    if(this.creative != null) json.put("creative", this.creative.toJson());
    if(!TextUtils.isEmpty(this.label)) json.put("label", this.label);
    json.put("sleepTime", this.sleepTime);
    return json;
  }

  public int getType()
  {
    return this.type;
  }

  @Override
  public boolean isInvalid()
  {
    // Requires url, token and a valid creative; expireTime is not checked here, and AdManager
    // checks it on restore.
    return TextUtils.isEmpty(this.url) || TextUtils.isEmpty(this.token) || this.creative == null || this.creative.isInvalid();
  }

  @Override
  public String toString()
  {
    return "Advertisement{" +
        "url='" + url + '\'' +
        ", type=" + type +
        ", token='" + token + '\'' +
        ", expireTime=" + expireTime +
        ", creative=" + creative +
        ", label='" + label + '\'' +
        '}';
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.url);
    dest.writeInt(this.type);
    dest.writeString(this.token);
    dest.writeLong(this.expireTime);
    dest.writeString(this.creativeClassName);
    dest.writeString(this.label);
    dest.writeLong(this.sleepTime);
    // The creative goes last, matching the read order, after its class name so the reader already
    // has a loader for it.
    dest.writeParcelable(this.creative, flags);
  }

  /**
   * Uses the raw type so an advertisement with any creative type can be recreated.
   */
  public static final Creator<Advertisement> CREATOR = new Creator<Advertisement>()
  {
    @Override
    public Advertisement createFromParcel(Parcel in)
    {
      return new Advertisement(in);
    }

    @Override
    public Advertisement[] newArray(int size)
    {
      return new Advertisement[size];
    }
  };
}

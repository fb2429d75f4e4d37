/*
 * One media file of an ad, with its url, optional cover image, byte size, dimensions and duration,
 * filled from JSON and carried through parcels. It is the creative inside an Advertisement, whose
 * url and cover image AdManager downloads, and the element type of NativeAd's list. The
 * UnifiedMedia getters expose its fields, with size returned by getLength. The Parcel constructor
 * reads the fields in the same order that writeToParcel writes them, so a change to one must be
 * made in the other.
 */
package app.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import zuga.com.bainu.ad.sdk.bean.UnifiedMedia;

public class MediaCreative implements JsonModel<MediaCreative>, Parcelable, UnifiedMedia
{
  public int materialType;
  public int height;
  public int width;
  public long size;
  public String url;
  public String coverImage;
  public int duration;

  public MediaCreative()
  {
  }

  /**
   * Field order must match writeToParcel exactly, or values land in the wrong fields.
   */
  public MediaCreative(Parcel in)
  {
    this.materialType = in.readInt();
    this.height = in.readInt();
    this.width = in.readInt();
    this.size = in.readLong();
    this.url = in.readString();
    this.coverImage = in.readString();
    this.duration = in.readInt();
  }

  @Override
  public MediaCreative parseJson(JSONObject json) throws JSONException
  {
    // Missing keys leave the current values, so only the keys present in the JSON are overwritten.
    if(json.has("materialType")) this.materialType = json.getInt("materialType");
    if(json.has("height")) this.height = json.getInt("height");
    if(json.has("width")) this.width = json.getInt("width");
    if(json.has("size")) this.size = json.getLong("size");
    if(json.has("url")) this.url = json.getString("url");
    if(json.has("coverImage")) this.coverImage = json.getString("coverImage");
    if(json.has("duration")) this.duration = json.getInt("duration");
    return this;
  }

  @Override
  public JSONObject toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    // Numbers are always written and strings only when non-empty, so an empty url is left out of
    // the JSON and a re-parsed copy is invalid.
    json.put("materialType", this.materialType);
    json.put("height", this.height);
    json.put("width", this.width);
    json.put("size", this.size);
    if(!TextUtils.isEmpty(this.url)) json.put("url", this.url);
    if(!TextUtils.isEmpty(this.coverImage)) json.put("coverImage", this.coverImage);
    json.put("duration", this.duration);
    return json;
  }

  public int getHeight()
  {
    return this.height;
  }

  public int getWidth()
  {
    return this.width;
  }

  @Override
  public int getMaterialType()
  {
    return this.materialType;
  }

  @Override
  public String getUrl()
  {
    return this.url;
  }

  @Override
  public long getLength()
  {
    return this.size;
  }

  @Override
  public int getDuration()
  {
    return this.duration;
  }

  @Override
  public String getCoverImage()
  {
    return this.coverImage;
  }

  @Override
  public boolean isInvalid()
  {
    // Only the url is required; the cover image is optional, and AdManager downloads it only when
    // it is non-empty.
    return TextUtils.isEmpty(url);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Must stay in the same order as the Parcel constructor reads.
    dest.writeInt(this.materialType);
    dest.writeInt(this.height);
    dest.writeInt(this.width);
    dest.writeLong(this.size);
    dest.writeString(this.url);
    dest.writeString(this.coverImage);
    dest.writeInt(this.duration);
  }

  public static final Creator<MediaCreative> CREATOR = new Creator<MediaCreative>()
  {
    @Override
    public MediaCreative createFromParcel(Parcel in)
    {
      return new MediaCreative(in);
    }

    @Override
    public MediaCreative[] newArray(int size)
    {
      return new MediaCreative[size];
    }
  };
}

/*
 * Native ad made of a poster name, head image, detail text and a list of MediaCreative items,
 * converted to and from JSON and parcels. The JSON keys differ from the field names: userName maps
 * to "username", detail to "bdetail" and mediaAds to "urls". It implements the raw JsonModel type,
 * so parseJson returns a JsonModel that callers must cast. The parcel code writes the three
 * strings and then the list, in the same order the Parcel constructor reads them.
 */
package app.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd implements JsonModel, Parcelable
{

  public String userName;
  public String headImage;
  public String detail;
  public List<MediaCreative> mediaAds;

  public NativeAd()
  {
  }

  public NativeAd(Parcel in)
  {
    this.userName = in.readString();
    this.headImage = in.readString();
    this.detail = in.readString();
    // A fresh list is always created, so mediaAds is never null after unparcelling.
    this.mediaAds = new ArrayList<>();
    in.readList(this.mediaAds, MediaCreative.class.getClassLoader());
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.userName);
    dest.writeString(this.headImage);
    dest.writeString(this.detail);
    // Written last, matching the constructor, which reads the list after the three strings.
    dest.writeList(this.mediaAds);
  }

  @Override
  public JSONObject toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    if(!TextUtils.isEmpty(userName)) json.put("username", this.userName);
    if(!TextUtils.isEmpty(headImage)) json.put("headImage", this.headImage);
    if(!TextUtils.isEmpty(detail)) json.put("bdetail", this.detail);
    // A null list leaves out "urls", while an empty list writes an empty array; that array
    // re-parses to an empty list, which isInvalid rejects.
    if(this.mediaAds != null)
    {
      JSONArray mediaAds = new JSONArray();
      for(MediaCreative creative : this.mediaAds)
      {
        mediaAds.put(creative.toJson());
      }
      json.put("urls", mediaAds);
    }
    return json;
  }

  @Override
  public boolean isInvalid()
  {
    // Every creative and all three text fields must be present; for example, one creative with an
    // empty url makes the whole ad invalid.
    if(this.mediaAds == null || this.mediaAds.isEmpty()) return true;
    for(MediaCreative creative : this.mediaAds)
    {
      if(creative.isInvalid()) return true;
    }
    return TextUtils.isEmpty(this.userName) || TextUtils.isEmpty(this.headImage) || TextUtils.isEmpty(this.detail);
  }

  @Override
  public String toString()
  {
    return "NativeAd{" +
        "userName='" + userName + '\'' +
        ", headImage='" + headImage + '\'' +
        ", detail='" + detail + '\'' +
        ", mediaAds=" + mediaAds +
        '}';
  }

  public static final Creator<NativeAd> CREATOR = new Creator<NativeAd>()
  {
    @Override
    public NativeAd createFromParcel(Parcel in)
    {
      return new NativeAd(in);
    }

    @Override
    public NativeAd[] newArray(int size)
    {
      return new NativeAd[size];
    }
  };

  @Override
  public JsonModel parseJson(JSONObject json) throws JSONException
  {
    if(json.has("username")) this.userName = json.getString("username");
    if(json.has("headImage")) this.headImage = json.getString("headImage");
    if(json.has("bdetail")) this.detail = json.getString("bdetail");
    // When "urls" is present the list is replaced entirely; an element that is not an object makes
    // getJSONObject throw JSONException.
    if(json.has("urls"))
    {
      JSONArray urls = json.getJSONArray("urls");
      this.mediaAds = new ArrayList<>();
      for(int i = 0; i < urls.length(); i++)
      {
        MediaCreative creative = new MediaCreative();
        creative.parseJson(urls.getJSONObject(i));
        this.mediaAds.add(creative);
      }
    }
    return this;
  }
}

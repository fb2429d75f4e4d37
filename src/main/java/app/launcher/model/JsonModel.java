/*
 * Contract shared by the models: parseJson fills the object and returns it for chaining, and
 * isInvalid reports missing required fields.
 */
package app.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonModel<T extends JsonModel>
{
  public T parseJson(JSONObject json) throws JSONException;

  public JSONObject toJson() throws JSONException;

  public boolean isInvalid();
}

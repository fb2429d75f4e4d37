/*
 * Sends an ApiRequest through the shared MaterialDownloader and unwraps the response envelope. An
 * "ET" of 0 yields the "M" object, or an empty object when "M" is absent; any other outcome yields
 * null. Codes 401 and 400 make AuthManager force a refresh of the access token or the user
 * session.
 */
package ad.http;

import ad.cache.AuthManager;
import ad.util.Logger;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequester {

    public static final ApiRequester instance;

    public final MaterialDownloader transport = MaterialDownloader.getInstance();

    static {
        new Logger(ApiRequester.class);
        instance = new ApiRequester();
    }

    @Nullable
    public JSONObject request(ApiRequest apiRequest) {
        String response = transport.execute(apiRequest);
        if (response == null) return null;
        JSONObject jsonObject = null;
        int code = -1;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // A response without "ET" returns null without calling handleErrorCode.
            if (!jsonResponse.has("ET")) return null;
            code = jsonResponse.getInt("ET");
            if (code != 0) {
                if (jsonResponse.has("EM")) {
                    jsonResponse.getString("EM");
                }
            } else {
                if (jsonResponse.has("M")) {
                    jsonObject = jsonResponse.getJSONObject("M");
                }
            }
        } catch (JSONException e) {
            // When "ET" was already read as 0, a later failure still returns an empty object. When
            // the text itself is not JSON, code stays -1, and -1 is ignored by handleErrorCode.
            Logger.instance.error(e.getMessage(), e);
        }
        if (code == 0) {
            return jsonObject == null ? new JSONObject() : jsonObject;
        }
        handleErrorCode(code);
        return null;
    }

    /**
     * Only 401 and 400 trigger a refresh; every other code, including -1, does nothing. The caller
     * gets null in all of these cases.
     */
    public final void handleErrorCode(int code) {
        switch (code) {
            case 401: {
                AuthManager.getInstance().fetchAccessToken(true);
                break;
            }
            case 400: {
                AuthManager.getInstance().fetchUserSession(true);
                break;
            }
        }
    }
}

/*
 * Reports an ad exposure or an ad click for a token, making up to three attempts and stopping at
 * the first one that ApiRequester answers with a non-null object. Both methods run the same checks
 * on every attempt: a non-empty token, an access token with a non-empty value, and a user session
 * with a non-empty tagId. The caller is never told whether a report succeeded.
 */
package ad.util;

import ad.cache.AuthManager;
import ad.http.ApiRequest;
import ad.http.ApiRequester;
import app.launcher.model.AccessToken;
import app.launcher.model.UserSession;

import android.text.TextUtils;

import org.json.JSONObject;

public class ExposureReporter {

    public void reportExposure(String token) {
        // A failed check counts as a failed attempt, so with an empty token the loop still runs
        // three times without sending any request.
        int reports = 3;
        for (int i = 0; i < reports; i++) {
            boolean success = false;
            if (!TextUtils.isEmpty(token)) {
                // Credentials are read again on each attempt, so an attempt after a 401 or 400,
                // when ApiRequester has asked AuthManager to refresh, uses whatever the refresh
                // produced.
                AccessToken accessToken = AuthManager.getInstance().fetchAccessToken(false);
                if (accessToken != null) {
                    if (!TextUtils.isEmpty(accessToken.accessToken)) {
                        UserSession userSession = AuthManager.getInstance().fetchUserSession(false);
                        if (userSession != null) {
                            if (!TextUtils.isEmpty(userSession.tagId)) {
                                ApiRequest request = new ApiRequest();
                                request.url = "https://203.0.113.1:8088/v1/ad-determine-exposure";
                                request.addParam("access_token", accessToken.accessToken);
                                request.addParam("tagId", userSession.tagId);
                                request.addParam("token", token);
                                JSONObject response = ApiRequester.instance.request(request);
                                // Any non-null result counts as success, including the empty
                                // object returned when the server omits "M".
                                if (response != null) {
                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
            if (success) return;
        }
    }

    /**
     * Follows the same checks and up-to-three attempt loop as reportExposure, but sends the
     * request to the click endpoint.
     */
    public void reportClick(String token) {
        int reports = 3;
        for (int i = 0; i < reports; i++) {
            boolean success = false;
            if (!TextUtils.isEmpty(token)) {
                AccessToken accessToken = AuthManager.getInstance().fetchAccessToken(false);
                if (accessToken != null) {
                    if (!TextUtils.isEmpty(accessToken.accessToken)) {
                        UserSession userSession = AuthManager.getInstance().fetchUserSession(false);
                        if (userSession != null) {
                            if (!TextUtils.isEmpty(userSession.tagId)) {
                                ApiRequest request = new ApiRequest();
                                request.url = "https://203.0.113.1:8088/v1/ad-click";
                                request.addParam("access_token", accessToken.accessToken);
                                request.addParam("tagId", userSession.tagId);
                                request.addParam("token", token);
                                JSONObject response = ApiRequester.instance.request(request);
                                if (response != null) {
                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returns after the first success; when all three attempts fail, the method simply
            // ends.
            if (success) return;
        }
    }
}

// Stand-in for the Facebook SDK's Graph requests (sign-in service; see login/LoginManager). It
// reaches no server: "/me" answers, for the current stand-in access token, the requested fields of
// the stand-in account (id, email, first_name, last_name), made from its user id; "/{id}/picture"
// answers the address of that account's picture on the image host of resource.domain. Any other
// path, and any token that is not current or has expired get a failed response.
// Callbacks run on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evleto.android.core.utils.SettingsLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK runs the request on a background thread and returns a GraphRequestAsyncTask, while
     * this stub works out the answer on the calling thread, returns nothing, and only posts the
     * callback.
     */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken != current || accessToken.getExpires().getTime() < System.currentTimeMillis()) {
            return null;
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        String userId = accessToken.getUserId();
        if (httpMethod == HttpMethod.GET && (userId + "/picture").equals(path)) {
            try {
                return new JSONObject().put("data", new JSONObject().put("url",
                        SettingsLoader.getSettings().getNonBlankProperty("resource.domain") + "/fb" + userId + ".png"));
            } catch (JSONException e) {
                return null;
            }
        }
        if (httpMethod != HttpMethod.GET || !"me".equals(path)) {
            return null;
        }
        // With no fields parameter the Graph API answers id and name, but this stub gives only id,
        // and it drops any field it does not know instead of failing the request.
        String fields = parameters != null ? parameters.getString("fields", "id") : "id";
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if ("id".equals(field)) {
                    me.put("id", userId);
                } else if ("email".equals(field)) {
                    me.put("email", "user" + userId + "@example.com");
                } else if ("first_name".equals(field)) {
                    me.put("first_name", "User");
                } else if ("last_name".equals(field)) {
                    me.put("last_name", userId);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

// Stand-in for the Facebook SDK's GraphRequest: the Facebook sign-in service can't be had here.
// The /me request answers from the token's profile with the fields asked for ("fields", default
// id,name), the e-mail only when the "email" permission was asked, on the main looper as the
// service's replies arrive.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Map<String, Object> campos = new HashMap<String, Object>();
        for (String campo : parameters.getString("fields", "id,name").split(",")) {
            if (token.perfil.has(campo) && (!campo.equals("email") || token.permissoes.contains("email"))) {
                campos.put(campo, token.perfil.opt(campo));
            }
        }
        final JSONObject resposta = new JSONObject(campos);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(resposta, new GraphResponse());
            }
        });
    }
}

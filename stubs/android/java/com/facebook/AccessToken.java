// Stand-in for the Facebook SDK's AccessToken: the Facebook sign-in service can't be had here.
// It carries the signed-in profile and the granted permissions, which the /me request answers from.
package com.facebook;

import org.json.JSONObject;

import java.util.List;

public class AccessToken {

    private final String token;
    final JSONObject perfil;
    final List<String> permissoes;

    public AccessToken(String token, JSONObject perfil, List<String> permissoes) {
        this.token = token;
        this.perfil = perfil;
        this.permissoes = permissoes;
    }

    public String getToken() {
        return token;
    }
}

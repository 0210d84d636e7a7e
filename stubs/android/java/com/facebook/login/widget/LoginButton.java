// Stand-in for the Facebook SDK's LoginButton: the Facebook sign-in service can't be had here.
// A tap signs in the one profile (id, name, email) named in facebook-perfil.json on the class
// path (stubs/android/resources) with a fresh token, and hands it to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class LoginButton extends Button {

    private List<String> permissoes = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                entrar();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        permissoes = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void entrar() {
        JSONObject perfil;
        try (InputStream in = LoginButton.class.getResourceAsStream("/facebook-perfil.json")) {
            perfil = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            callback.onError(new FacebookException("Perfil do Facebook ilegível: " + e));
            return;
        }
        Profile.setCurrentProfile(new Profile(perfil.optString("id"), perfil.optString("name")));
        String token = UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess(new LoginResult(new AccessToken(token, perfil, permissoes)));
    }
}

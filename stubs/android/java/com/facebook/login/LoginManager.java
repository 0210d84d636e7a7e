// Stand-in for the Facebook SDK's LoginManager: the Facebook sign-in service can't be had here.
// Logging out forgets the signed-in profile.
package com.facebook.login;

import com.facebook.Profile;

public class LoginManager {

    private static final LoginManager instancia = new LoginManager();

    public static LoginManager getInstance() {
        return instancia;
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}

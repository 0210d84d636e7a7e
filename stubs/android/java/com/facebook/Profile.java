// Stand-in for the Facebook SDK's Profile: the Facebook sign-in service can't be had here.
// The profile signed in by the stand-in LoginButton, until LoginManager.logOut.
package com.facebook;

public class Profile {

    private static Profile atual;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return atual;
    }

    public static void setCurrentProfile(Profile profile) {
        atual = profile;
    }
}

/*
 * Stand-in for the Facebook SDK's Profile (com.facebook.Profile): the logged-in user, set by the
 * LoginManager stand-in from the Facebook app's answer. The picture address is computed as the
 * Graph API spells it; nothing is fetched.
 */
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        // Only a static field here; the SDK's ProfileManager also caches it and broadcasts the
        // change.
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}

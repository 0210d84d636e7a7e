// Stand-in for Play Services common (not served in the old API the app calls): a status code and,
// for RESOLUTION_REQUIRED, the way out: the system's location settings.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public final class Status {
    private final int codigo;

    public Status(int codigo) {
        this.codigo = codigo;
    }

    public int getStatusCode() {
        return codigo;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}

// Stand-in for Play Services common (not served in the old API the app calls).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
